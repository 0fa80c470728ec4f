/*
 * Holds a manufacturer id and password and turns them into the open-lock frame only when toBytes
 * is called, so the frame is rebuilt on each call.
 */
package com.solraren.blesdk.lock.params;

import com.solraren.blesdk.base.params.WLDeviceCommandParams;
import com.solraren.blesdk.lock.WLLockDeviceProtocol;

public class WLDeviceOpenLockCommandParams implements WLDeviceCommandParams {

    private String manufacturerId;
    private String password;

    public WLDeviceOpenLockCommandParams(String manufacturerId, String password) {
        this.manufacturerId = manufacturerId;
        this.password = password;
    }

    @Override
    public byte[] toBytes() {
        return WLLockDeviceProtocol.buildOpenLockCommand(manufacturerId, password);
    }
}
