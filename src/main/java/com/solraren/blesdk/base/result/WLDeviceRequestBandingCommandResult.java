package com.solraren.blesdk.base.result;

/**
 * Status byte the device answered the request with.
 */
public class WLDeviceRequestBandingCommandResult implements WLDeviceCommandResult {

    /**
     * Raw status value as answered; its meaning is left to the caller.
     */
    private int result;

    public WLDeviceRequestBandingCommandResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
