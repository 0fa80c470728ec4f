package com.solraren.blesdk.base.result;

/**
 * Status byte the device answered the request with.
 */
public class WLDeviceRequestConnectCommandResult implements WLDeviceCommandResult {

    /**
     * The device's status byte kept unchanged as an int for callers.
     */
    private int result;

    public WLDeviceRequestConnectCommandResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
