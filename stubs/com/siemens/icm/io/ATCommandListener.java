/*
 * Stand-in for the Cinterion module API's ATCommandListener: receives the unsolicited
 * result codes (URCs) that the modem stand-in, ATCommand, reads from standard input.
 */
package com.siemens.icm.io;

public interface ATCommandListener {
    void ATEvent(String event);
}
