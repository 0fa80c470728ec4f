/*
 * Command result that holds one base-year int, set at construction and changeable through its
 * setter.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceBaseYearCommandResult implements WLDeviceCommandResult {

    private int baseYear;

    public WLDeviceBaseYearCommandResult(int baseYear) {
        this.baseYear = baseYear;
    }

    public int getBaseYear() {
        return baseYear;
    }

    public void setBaseYear(int baseYear) {
        this.baseYear = baseYear;
    }

}
