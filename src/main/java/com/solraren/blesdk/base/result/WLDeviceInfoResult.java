/*
 * A string map that copies the given entries when built and implements both result interfaces, so
 * it serves as a command reply or as an event.
 */
package com.solraren.blesdk.base.result;

import java.util.HashMap;
import java.util.Map;

public class WLDeviceInfoResult extends HashMap<String, String> implements WLDeviceEventResult, WLDeviceCommandResult {
    public WLDeviceInfoResult(Map<String, String> info) {
        // HashMap.putAll throws NullPointerException on a null map; later changes to the source
        // map are not reflected here.
        putAll(info);
    }
}
