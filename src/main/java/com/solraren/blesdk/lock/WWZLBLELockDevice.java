/*
 * A lock device over BLE that sends the open-lock and transmit-request commands to one write
 * characteristic, and turns notifications from a second characteristic back into command results.
 * After successful service discovery it checks for the lock service and reports error 502 if it is
 * absent. Otherwise it enables notifications and reports the connection from a task posted to the
 * handler. Incoming notifications are told apart by length: more than five bytes is an open-lock
 * reply, and two bytes or fewer is a transmit state. The last transmit state is kept in a static
 * field shared by every instance.
 */
package com.solraren.blesdk.lock;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;
import com.solraren.blesdk.base.device.WWZLBLEDevice;
import com.solraren.blesdk.base.utils.HexStringUtils;
import com.solraren.blesdk.base.utils.WLogger;
import com.solraren.blesdk.lock.result.WLDeviceOpenLockCommandResult;
import com.solraren.blesdk.lock.result.WLDeviceRequestTransmitCommandResult;

import java.util.List;
import java.util.UUID;

public class WWZLBLELockDevice extends WWZLBLEDevice {

    /**
     * The service that holds the write and notify characteristics below; a device without it fails
     * connection with 502.
     */
    private final static UUID LOCK_SERVICE_UUID = UUID.fromString("68869b00-a37d-e411-bedb-d4f51378eeef");
    private final static UUID LOCK_WRITE_CHARACTERISTICS_UUID = UUID.fromString("68869b01-a37d-e411-bedb-d4f51378eeef");
    private final static UUID LOCK_NOTIFY_CHARACTERISTICS_UUID = UUID.fromString("68869b02-a37d-e411-bedb-d4f51378eeef");

    public final static String WL_CMD_OPEN_LOCK = "WL_CMD_OPEN_LOCK";
    public final static String WL_CMD_REQUEST_TRANSMIT = "WL_CMD_REQUEST_TRANSMIT";

    /**
     * Static, so it is shared across all lock instances and overwritten by each short
     * notification; it starts empty.
     */
    public static String TRANSMIT_STATE = "";

    public WWZLBLELockDevice(Context mContext, BluetoothDevice device) {
        super(mContext, device);
    }

    public WWZLBLELockDevice(BluetoothDevice device) {
        super(device);
    }

    /**
     * Looks the key up in the info map inherited from the base device.
     */
    @Override
    public String getInfo(String key) {
        return this.info.get(key);
    }

    /**
     * This device reports neither battery nor info reading as done.
     */
    @Override
    public boolean isBatteryRead() {
        return false;
    }

    @Override
    public boolean isInfoRead() {
        return false;
    }

    @Override
    public void disableNotifyCationData() {
    }

    @Override
    public void connect(int connectTimeout, WLDeviceConnectCallback callback) {
        super.connect(connectTimeout, callback);
    }

    @Override
    protected void afterRegisterCommand(String command, WLDeviceCommandCallback callback) {
    }

    /**
     * Only the two lock command names get a channel on the write characteristic; any other name
     * yields null.
     */
    @Override
    protected WWZLBLEDevice.CommandChannelInfo getCommandChannelInfo(String command) {
        WWZLBLEDevice.CommandChannelInfo info = null;
        if (WL_CMD_OPEN_LOCK.equals(command) || WL_CMD_REQUEST_TRANSMIT.equals(command)) {
            info = new CommandChannelInfo(command, LOCK_SERVICE_UUID, LOCK_WRITE_CHARACTERISTICS_UUID);
        }
        return info;
    }

    @Override
    protected void afterWriterCommand(UUID characteristicUUID, byte[] value) {
    }

    @Override
    protected BluetoothGattCallback getBluetoothGattCallback() {
        return new WWZLBLEDevice.WWZLBLEDeviceBluetoothGattCallback() {

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The base handling runs first, and the lock steps below run only when discovery
                // reports GATT_SUCCESS.
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> mServices = gatt.getServices();
                    if (!isFindService(mServices, LOCK_SERVICE_UUID)) {
                        fireConnected(new WLDeviceCallbackException(502));
                        return;
                    }
                    // Notifications on the notify characteristic are switched on before both
                    // connection callbacks fire, all inside one posted task.
                    handler.post(() -> {
                        WWZLBLELockDevice.this.notify(LOCK_SERVICE_UUID, LOCK_NOTIFY_CHARACTERISTICS_UUID, true);
                        fireConnected(null);
                        onConnectedCallback(null);
                    });
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // The written value is only logged as hex; no result is fired on write.
                byte[] value = characteristic.getValue();
                String data = HexStringUtils.bytesToHexString(value);
                WLogger.d("WWZLBLELockDevice onCharacteristicWrite" + data);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                byte[] value = characteristic.getValue();
                UUID uuid = characteristic.getUuid();
                String data = HexStringUtils.bytesToHexString(value);
                WLogger.d("WWZLBLELockDevice onCharacteristicChanged" + data);
                // Only notify-characteristic values are handled, and 16-byte values are skipped;
                // lengths 3 to 5 match neither branch and are dropped as well.
                if (uuid.equals(LOCK_NOTIFY_CHARACTERISTICS_UUID) && value != null && value.length != 16) {
                    // Open-lock reply: bytes 0-1 are the manufacturer id as hex, byte 4 is the
                    // result and byte 5 is the check value, both read unsigned; for example 01 02
                    // 05 00 01 2A gives result 1 and check 42.
                    if (value.length > 5) {
                        byte[] manufacturerId = new byte[2];
                        manufacturerId[0] = value[0];
                        manufacturerId[1] = value[1];
                        String manufacturer = HexStringUtils.bytesToHexString(manufacturerId);
                        int result = value[4] & 0xFF;
                        int checkNum = value[5] & 0xFF;
                        fireCommand(WL_CMD_OPEN_LOCK, new WLDeviceOpenLockCommandResult(manufacturer, result, checkNum));
                    } else if (value.length <= 2) {
                        // A short reply is decoded with the default charset into the shared static
                        // state, which is then fired.
                        TRANSMIT_STATE = new String(value);
                        fireCommand(WL_CMD_REQUEST_TRANSMIT, new WLDeviceRequestTransmitCommandResult(TRANSMIT_STATE));
                    }
                }
            }
        };
    }

}
