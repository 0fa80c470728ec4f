/*
 * A value holder for a parsed open-lock reply: the manufacturer id as a hex string, plus result
 * and check values. When the lock device builds it, each of those values comes from one unsigned
 * notification byte and so lies between 0 and 255.
 */
package com.solraren.blesdk.lock.result;

import com.solraren.blesdk.base.result.WLDeviceCommandResult;

public class WLDeviceOpenLockCommandResult implements WLDeviceCommandResult {

    private String manufacturerId;
    private int openResult;
    private int checkSun;

    public WLDeviceOpenLockCommandResult(String manufacturerId, int openResult, int checkSun) {
        this.manufacturerId = manufacturerId;
        this.openResult = openResult;
        this.checkSun = checkSun;
    }

    /**
     * A null id is returned as an empty string, so callers never get null here.
     */
    public String getManufacturerId() {
        if (manufacturerId == null) {
            return "";
        }
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    public int getOpenResult() {
        return openResult;
    }

    public void setOpenResult(int openResult) {
        this.openResult = openResult;
    }

    public int getCheckSun() {
        return checkSun;
    }

    public void setCheckSun(int checkSun) {
        this.checkSun = checkSun;
    }
}
