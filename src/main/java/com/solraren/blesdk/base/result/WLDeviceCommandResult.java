/*
 * Marker interface with no methods; callers must check the concrete type to read a reply.
 */
package com.solraren.blesdk.base.result;

public interface WLDeviceCommandResult {
}
