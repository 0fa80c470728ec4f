/*
 * An empty class with no fields, methods or interfaces.
 */
package com.solraren.blesdk.base.result;

public class WLDeviceConnectResult {
}
