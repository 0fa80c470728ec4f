/*
 * Contract for one BLE device. It covers connecting with optional timeout and connection type,
 * sending keyed commands with optional parameters, timeout and callback, subscribing to named
 * events, and running a firmware upgrade from a file. Status queries report whether the device is
 * connected, closed or upgrading, and whether its battery and info have been read.
 */
package com.solraren.blesdk.base;

import android.net.Uri;

import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceDisconnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceEventCallback;
import com.solraren.blesdk.base.callback.WLDeviceUpgradeCallback;
import com.solraren.blesdk.base.params.WLDeviceCommandParams;

/**
 * A BLE device: connection, commands, events and firmware upgrade.
 */
public interface WLDevice {

    /**
     * Takes both a Uri and a path for the firmware file, and reports through upgradeCallback.
     */
    void upgrade(Uri fileUri, String filePath, WLDeviceUpgradeCallback upgradeCallback);

    boolean isConnected();

    boolean isClose();

    boolean isUpgrading();

    String getAddress();

    DeviceType getDeviceType();

    void setDeviceType(DeviceType deviceType);

    String getInfo(String key);

    boolean isBatteryRead();

    boolean isInfoRead();

    void disableNotifyCationData();

    void connect(WLDeviceConnectCallback cb);

    void connect(int timeOut, WLDeviceConnectCallback cb);

    void connect(int timeOut, int connectType, WLDeviceConnectCallback cb);

    void on(String eventName, WLDeviceEventCallback cb);

    void un(String eventName, WLDeviceEventCallback cb);

    void setEnableReConnect(boolean enableReconnect);

    /**
     * A command is named by key; params supplies its payload bytes through toBytes.
     */
    void command(String key, WLDeviceCommandParams params, WLDeviceCommandCallback cb);

    void command(String key, WLDeviceCommandParams params, int timeOut, WLDeviceCommandCallback cb);

    void command(String key, WLDeviceCommandParams params);

    void disconnect(WLDeviceDisconnectCallback cb);
}
