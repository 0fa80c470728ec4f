/*
 * Event result with the same two values as the battery command result; its only constructor sets
 * both, so the -1 default is always replaced.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceBatteryEventResult implements WLDeviceEventResult {

    private int battery;

    private int state = -1; //充电状态

    public WLDeviceBatteryEventResult(int battery, int state) {
        this.battery = battery;
        this.state = state;
    }

    public int getBattery() {
        return battery;
    }

    public int getState() {
        return state;
    }
}
