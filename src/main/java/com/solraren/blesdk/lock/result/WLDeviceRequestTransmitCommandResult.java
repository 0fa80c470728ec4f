/*
 * Holds the transmit-state text decoded from a short lock notification.
 */
package com.solraren.blesdk.lock.result;

import com.solraren.blesdk.base.result.WLDeviceCommandResult;

public class WLDeviceRequestTransmitCommandResult implements WLDeviceCommandResult {

    private String state;

    public WLDeviceRequestTransmitCommandResult(String state) {
        this.state = state;
    }

    /**
     * A null state is returned as an empty string.
     */
    public String getState() {
        if (state == null) {
            return "";
        }
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
