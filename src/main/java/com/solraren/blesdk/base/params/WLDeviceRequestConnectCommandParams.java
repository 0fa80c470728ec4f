/*
 * Stores an app id at construction and encodes it on each toBytes call into a 05 01 packet; a null
 * id is accepted here and fails only when toBytes runs.
 */
package com.solraren.blesdk.base.params;

import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;

public class WLDeviceRequestConnectCommandParams implements WLDeviceCommandParams {

    private String appId;

    public WLDeviceRequestConnectCommandParams(String appId) {
        this.appId = appId;
    }

    @Override
    public byte[] toBytes() {
        return WLDeviceCommonProtocol.buildRequestConnectCommand(appId);
    }

}
