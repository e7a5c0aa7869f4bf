/*
 * Stand-in for the Cinterion module API's BearerControlListener: told of GPRS bearer state changes.
 */
package com.siemens.icm.io;

public interface BearerControlListener {
    void stateChanged(int state);
}
