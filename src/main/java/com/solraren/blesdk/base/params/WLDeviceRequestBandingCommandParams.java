/*
 * Stores an app id at construction and encodes it on each toBytes call into a 05 02 packet; a null
 * id is accepted here and fails only when toBytes runs.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceRequestBandingCommandParams implements WLDeviceCommandParams {

    private String appId;

    public WLDeviceRequestBandingCommandParams(String appId) {
        this.appId = appId;
    }

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildRequestBandingCommand(appId);
    }

}
