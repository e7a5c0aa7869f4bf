/*
 * Stand-in for the Cinterion module API's BearerControl, the GPRS bearer. Here the bearer is the
 * host's network: hanging it up only tells the listeners that it is down (state 1).
 */
package com.siemens.icm.io;

import java.util.Vector;

public class BearerControl {
    private static final Vector listeners = new Vector();

    public static void addListener(BearerControlListener listener) {
        listeners.addElement(listener);
    }

    public static void hangUp() {
        for (int i = 0; i < listeners.size(); i++) {
            ((BearerControlListener) listeners.elementAt(i)).stateChanged(1);
        }
    }
}
