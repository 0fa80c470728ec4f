package com.solraren.blesdk.base;

/**
 * Kind of a device; Unknown until a caller sets it.
 */
public enum DeviceType {
    /**
     * The only constant, so setDeviceType can set no other value.
     */
    Unknown
}
