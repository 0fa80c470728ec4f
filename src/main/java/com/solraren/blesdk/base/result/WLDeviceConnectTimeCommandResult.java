/*
 * Holds the two time strings that buildGetConnectTimeResult decodes in yyyy-MM-dd HH:mm:ss form.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceConnectTimeCommandResult implements WLDeviceCommandResult {

    private String startTime;
    private String endTime;

    public WLDeviceConnectTimeCommandResult(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        // Returns an empty string in place of null, so callers never get null from this getter.
        if (startTime == null) {
            return "";
        }
        return startTime;
    }

    public String getEndTime() {
        // Returns an empty string in place of null, as getStartTime does.
        if (endTime == null) {
            return "";
        }
        return endTime;
    }
}
