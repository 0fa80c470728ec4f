/*
 * Contract for command objects that turn themselves into the raw bytes written to the device.
 */
package com.solraren.blesdk.base.params;

public interface WLDeviceCommandParams {

    byte[] toBytes();

}
