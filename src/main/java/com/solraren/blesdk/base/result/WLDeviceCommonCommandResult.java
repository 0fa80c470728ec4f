/*
 * Holds the success flag for a generic command, set once at construction.
 */
package com.solraren.blesdk.base.result;

/**
 * Whether the device took the command.
 */
public class WLDeviceCommonCommandResult implements WLDeviceCommandResult {

    private boolean success;

    public WLDeviceCommonCommandResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
