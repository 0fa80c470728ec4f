/*
 * Supplies the 06 02 02 data reset packet from buildDataResetCommand, which builds a new array on
 * each call.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceDataResetCommandParams implements WLDeviceCommandParams {

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildDataResetCommand();
    }

}
