/*
 * Command result that carries a battery level and a charging state.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceBatteryCommandResult implements WLDeviceCommandResult {

    private int battery;

    /**
     * Stays -1 when the one-argument constructor is used, so callers can tell that no state was
     * given.
     */
    private int state = -1; //充电状态

    public WLDeviceBatteryCommandResult(int battery) {
        this.battery = battery;
    }

    public WLDeviceBatteryCommandResult(int battery, int state) {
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
