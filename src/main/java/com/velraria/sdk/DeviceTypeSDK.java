package com.velraria.sdk;

/**
 * Device types the bridge reports to the page.
 */
public enum DeviceTypeSDK {
    /**
     * 10 is the value reported to the page, not the ordinal.
     */
    WWZL_LOCK(10);

    private final int deviceType;

    DeviceTypeSDK(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
