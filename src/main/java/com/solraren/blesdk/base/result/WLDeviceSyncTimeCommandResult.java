/*
 * Holds the success flag for a time-sync command, set once at construction.
 */
package com.solraren.blesdk.base.result;

/**
 * Whether the device took the command.
 */
public class WLDeviceSyncTimeCommandResult implements WLDeviceCommandResult {

    private boolean success;

    public WLDeviceSyncTimeCommandResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
