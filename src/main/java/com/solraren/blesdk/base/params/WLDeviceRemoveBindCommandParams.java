/*
 * Supplies the 06 02 01 unbind packet from buildRemoveBindCommand, which builds a new array on
 * each call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceRemoveBindCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildRemoveBindCommand();
    }
}
