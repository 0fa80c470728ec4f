/*
 * Event result holding one int result code; the no-argument constructor leaves it at 0.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceRequestBandingEventResult implements WLDeviceEventResult {

    private int result;

    public WLDeviceRequestBandingEventResult() {
    }

    public WLDeviceRequestBandingEventResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

}
