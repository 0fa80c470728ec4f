/*
 * Event result that carries a WLDevice, a connect state and a gattState; setters let all three be
 * changed after construction.
 */
package com.solraren.blesdk.base.result;

import com.solraren.blesdk.base.WLDevice;

public class WLDeviceConnectStateChangeResult implements WLDeviceEventResult {

    private WLDevice device;
    private int connectState;
    /**
     * Left at 0 when the two-argument constructor is used.
     */
    private int gattState;

    public WLDeviceConnectStateChangeResult(WLDevice device, int connectState) {
        this.device = device;
        this.connectState = connectState;
    }

    public WLDeviceConnectStateChangeResult(WLDevice device, int connectState, int gattState) {
        this.device = device;
        this.connectState = connectState;
        this.gattState = gattState;
    }

    public WLDevice getDevice() {
        return device;
    }

    public void setDevice(WLDevice device) {
        this.device = device;
    }

    public int getConnectState() {
        return connectState;
    }

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }


    public int getGattState() {
        return gattState;
    }

    public void setGattState(int gattState) {
        this.gattState = gattState;
    }
}
