/*
 * Marker interface with no methods, shared by event payloads.
 */
package com.solraren.blesdk.base.result;

public interface WLDeviceEventResult {
}
