package com.solraren.blesdk.base;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that WWZLBLEDevice.upgrade starts. Its notification is disabled, so it has
 * no activity to open.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Null is returned because the notification is disabled and opens nothing.
        return null;
    }
}
