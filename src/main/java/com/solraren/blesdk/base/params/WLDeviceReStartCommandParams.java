/*
 * Supplies the 06 01 01 restart packet from buildReStartCommand, which builds a new array on each
 * call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceReStartCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildReStartCommand();
    }

}
