/*
 * Holds the success flag for a clear-data command, set once at construction.
 */
package com.solraren.blesdk.base.result;

/**
 * Whether the device took the command.
 */
public class WLDeviceClearDataCommandResult implements WLDeviceCommandResult {

    private boolean success;

    public WLDeviceClearDataCommandResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
