/*
 * Parameters for the transmit request; it carries no fields, and toBytes returns the protocol's
 * fixed request bytes.
 */
package com.solraren.blesdk.lock.params;

import com.solraren.blesdk.base.params.WLDeviceCommandParams;
import com.solraren.blesdk.lock.WLLockDeviceProtocol;

public class WLDeviceRequestTransmitCommandParams implements WLDeviceCommandParams {

    public WLDeviceRequestTransmitCommandParams() {
    }

    @Override
    public byte[] toBytes() {
        return WLLockDeviceProtocol.buildRequestTransmitCommand();
    }
}
