/*
 * Extends the base BLE device with a fixed set of named commands, maps each command to a GATT
 * service and characteristic, and turns the device's read, write and notification callbacks back
 * into command results and events. GET_INFO is registered and read here; every other command goes
 * to the parent's command handling, and each completes when the inner GATT callback calls
 * fireCommand with the same name. A connect clears the info and battery flags. Once services are
 * discovered, all three required services must be present; notifications are then enabled on the
 * parameter-setting characteristic and the connection is reported. Characteristic reads and
 * battery notifications fill the shared info map, and getInfo reads from it.
 */
package com.solraren.blesdk.base.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.WWZLBLEManager;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;
import com.solraren.blesdk.base.params.WLDeviceBatteryCommandParams;
import com.solraren.blesdk.base.params.WLDeviceCommandParams;
import com.solraren.blesdk.base.params.WLDeviceSyncTimeCommandParams;
import com.solraren.blesdk.base.protocol.WLDeviceCommonProtocol;
import com.solraren.blesdk.base.result.WLDeviceBatteryCommandResult;
import com.solraren.blesdk.base.result.WLDeviceBatteryEventResult;
import com.solraren.blesdk.base.result.WLDeviceClearDataCommandResult;
import com.solraren.blesdk.base.result.WLDeviceCommonCommandResult;
import com.solraren.blesdk.base.result.WLDeviceInfoResult;
import com.solraren.blesdk.base.result.WLDeviceSyncTimeCommandResult;
import com.solraren.blesdk.base.utils.HexStringUtils;
import com.solraren.blesdk.base.utils.SaveLogUtils;
import com.solraren.blesdk.base.utils.WLog;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 通用的WWZLBLEDevice
 *
 *  */
public abstract class WWZLBLEDefaultDevice extends WWZLBLEDevice {

    private static final String TAG = WWZLBLEDefaultDevice.class.getSimpleName();

    /**
     * 获取设备信息
     * <p>
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceInfoResult
     */
    public static final String WL_CMD_GET_INFO = "WL_CMD_GET_INFO";

    /**
     * 获取电量
     * <p>
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceBatteryCommandResult
     * @see com.solraren.blesdk.base.params.WLDeviceBatteryCommandParams
     */
    public static final String WL_CMD_GET_BATTERY = "WL_CMD_GET_BATTERY";

    /**
     * 时间同步
     * <p>
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceSyncTimeCommandResult
     * @see com.solraren.blesdk.base.params.WLDeviceSyncTimeCommandParams
     */
    public static final String WL_CMD_SYNC_TIME = "WL_CMD_SYNC_TIME";

    /**
     * 查询连接时间
     */
    public static final String WL_CMD_CONNECT_TIME_GET = "WL_CMD_CONNECT_TIME_GET";


    /**
     * 请求连接
     */
    public static final String WL_CMD_REQUEST_CONNECT = "WL_CMD_REQUEST_CONNECT";


    /**
     * 请求绑定
     */
    public static final String WL_CMD_REQUEST_BANDING = "WL_CMD_REQUEST_BANDING";


    /**
     * 请求绑定事件
     */
    public static final String WL_EVENT_REQUEST_BANDING = "WL_EVENT_REQUEST_BANDING";

    /**
     * 电量变化事件
     * <p>
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceBatteryEventResult
     */
    public static final String WL_EVENT_BATTERY = "WL_EVENT_BATTERY";

    /**
     * 重启
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceCommonCommandResult
     */
    public static final String WL_CMD_RESTART = "WL_CMD_RESTART";

    /**
     * 解绑
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceCommonCommandResult
     */
    public static final String WL_CMD_REMOVE_BIND = "WL_CMD_REMOVE_BIND";

    /**
     * 数据恢复
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceCommonCommandResult
     */
    public static final String WL_CMD_DATA_RESET = "WL_CMD_DATA_RESET";

    /**
     * 关机
     * result instanceof
     *
     * @see com.solraren.blesdk.base.result.WLDeviceCommonCommandResult
     */
    public static final String WL_CMD_POWER_OFF = "WL_CMD_POWER_OFF";

    /**
     * 清除数据
     */
    public static final String WL_CMD_CLEAR_DATA = "WL_CMD_CLEAR_DATA";


    /**
     * Set true only once the IEEE characteristic has been read successfully, the step that
     * completes GET_INFO; cleared on every connect.
     */
    private boolean isInfoRead = false;

    /**
     * Set true whenever a battery notification (first byte 2) arrives, even if its length matches
     * neither result form; cleared on every connect.
     */
    private boolean isBatteryRead = false;

    /**
     * 信息读取是否已经完成
     */
    public boolean isInfoRead() {
        return isInfoRead;
    }

    /**
     * 电量读取完成
     */
    public boolean isBatteryRead() {
        return isBatteryRead;
    }

    /**
     * 获取设备相关信息
     *
     * @return 设备相关信息
     */
    public String getInfo(String key) {
        // Reads the inherited info map, which the GATT callback fills under the WL_DEVICE_INFO_*
        // keys from characteristic reads and battery notifications; this class puts nothing under
        // a key until the matching read or notification has arrived.
        return super.info.get(key);
    }

    /**
     * 连接设备
     *
     * @param timeOut  超时时间
     * @param callback 回调
     */
    @Override
    public void connect(int timeOut, WLDeviceConnectCallback callback) {
        // Both flags are cleared before the parent connects, so values from an earlier connection
        // don't make a fresh one look already read.
        isInfoRead = false;
        isBatteryRead = false;
        super.connect(timeOut, callback);
    }

    /**
     * Hands the parent this class's callback, so every GATT event first goes through the parent's
     * handling (each override calls super first) and then through the parsing below.
     */
    @Override
    protected BluetoothGattCallback getBluetoothGattCallback() {
        return new DefaultWWZLBLEDeviceBluetoothGattCallback();
    }

    /**
     * Synchronized like the four-argument overload it calls; the lock is reentrant, so the nested
     * call doesn't block on it.
     */
    @Override
    public synchronized void command(String cmd, WLDeviceCommandParams params, WLDeviceCommandCallback callback) {
        // Default timeout is 30 seconds.
        command(cmd, params, 30, callback);
    }

    @Override
    public synchronized void command(String cmd, WLDeviceCommandParams params, int timeOut, WLDeviceCommandCallback callback) {
        // GET_INFO is the only command handled here rather than in the parent: it is answered by
        // seven characteristic reads instead of a write, so it is registered on its channel and
        // the reads are then issued directly.
        if (WL_CMD_GET_INFO.equals(cmd)) {
            CommandChannelInfo commandChannelInfo = getCommandChannelInfo(cmd);
            // If the channel lookup gives null or registration fails, no read is issued and
            // nothing in this class completes the command.
            if (commandChannelInfo != null && registerCommand(commandChannelInfo, timeOut, callback)) {
                // 读取信息
                read(INFORMATION_SERVICE_UUID, INFORMATION_DEVICE_TYPE_CHARACTERISTICS_UUID);
                read(INFORMATION_SERVICE_UUID, INFORMATION_SERIAL_CHARACTERISTICS_UUID);
                read(INFORMATION_SERVICE_UUID, INFORMATION_FIRMWARE_CHARACTERISTICS_UUID);
                read(INFORMATION_SERVICE_UUID, INFORMATION_HARDWARE_CHARACTERISTICS_UUID);
                read(INFORMATION_SERVICE_UUID, INFORMATION_FIRMWARE_VERSION_TIME_CHARACTERISTICS_UUID);
                read(INFORMATION_SERVICE_UUID, INFORMATION_MANUFACTURER_CHARACTERISTICS_UUID);
                // The IEEE read is issued last, and only its successful completion fires the
                // GET_INFO result; if the reads complete in the order issued, the other six fields
                // are already in info when that result is built.
                read(INFORMATION_SERVICE_UUID, INFORMATION_IEEE_CHARACTERISTICS_UUID);
            }
        } else {
            // Every other command, including names this class doesn't map, is handed to the parent
            // unchanged with its params and timeout.
            super.command(cmd, params, timeOut, callback);
        }
    }

    @Override
    protected CommandChannelInfo getCommandChannelInfo(String cmd) {
        // Stays null for any command not named below.
        CommandChannelInfo commandChannelInfo = null;
        if (WL_CMD_GET_INFO.equals(cmd)) {
            // GET_INFO is keyed to the hardware-revision characteristic, one of the seven it
            // reads, even though its result is fired from the IEEE read.
            commandChannelInfo = new CommandChannelInfo(cmd, INFORMATION_SERVICE_UUID, INFORMATION_HARDWARE_CHARACTERISTICS_UUID);
        } else if (WL_CMD_GET_BATTERY.equals(cmd) ||
                WL_CMD_SYNC_TIME.equals(cmd) ||
                WL_CMD_CONNECT_TIME_GET.equals(cmd) ||
                WL_CMD_REQUEST_CONNECT.equals(cmd) ||
                WL_CMD_REQUEST_BANDING.equals(cmd) ||
                WL_CMD_RESTART.equals(cmd) ||
                WL_CMD_REMOVE_BIND.equals(cmd) ||
                WL_CMD_DATA_RESET.equals(cmd) ||
                WL_CMD_POWER_OFF.equals(cmd)) {
            // Nine commands share this one characteristic, so their replies can't be told apart by
            // characteristic; the write and notification callbacks below tell them apart by the
            // first payload byte, and sometimes the second and third.
            commandChannelInfo = new CommandChannelInfo(cmd, PARAMETERS_SETTING_SERVICE_UUID, PARAMETERS_SETTING_CHARACTERISTICS_UUID);
        } else if (WL_CMD_CLEAR_DATA.equals(cmd)) {
            // CLEAR_DATA alone uses the data-clear characteristic, so its write completion is
            // reported without looking at the bytes written.
            commandChannelInfo = new CommandChannelInfo(cmd, DATA_SERVICE_UUID, DATA_CLEAR_CHARACTERISTICS_UUID);
        }
        return commandChannelInfo;
    }

    /**
     * Empty hook: registering a command needs no extra step in this class; subclasses can override
     * it.
     */
    @Override
    protected void afterRegisterCommand(String cmd, WLDeviceCommandCallback callback) {
    }

    /**
     * Empty hook: nothing extra happens after a command is written; subclasses can override it.
     */
    @Override
    protected void afterWriterCommand(UUID characteristicsUUID, byte[] data) {

    }

    /**
     * 读取设备信息并记录耗时
     */
    private void readDeviceInfo() {
        long readTime = System.currentTimeMillis();
        command(WL_CMD_GET_INFO, null, new WLDeviceCommandCallback<WLDeviceInfoResult>() {
            @Override
            public void onSuccess(WLDevice device, WLDeviceInfoResult result) {
                long costTime = System.currentTimeMillis() - readTime;
                WLog.writelog("耗时 读取设备信息 " + costTime + "ms");
                SaveLogUtils.saveReadInfoLog(WWZLBLEDefaultDevice.this.getAddress(), costTime, WWZLBLEManager.getInstance().getContext());
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException e) {
                WLog.writelog("读取设备失败" + e.getMessage());
            }
        });
    }

    /**
     * 读取电量，无论成功与否都回调连接完成
     */
    private void readBattery() {
        command(WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandParams(), new WLDeviceCommandCallback<WLDeviceBatteryCommandResult>() {
            @Override
            public void onSuccess(WLDevice device, WLDeviceBatteryCommandResult result) {
                WWZLBLEDefaultDevice.this.onConnectedCallback(null);
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException e) {
                WWZLBLEDefaultDevice.this.onConnectedCallback(null);
            }
        });
    }

    /**
     * 同步当前时间到设备
     */
    private void syncTime() {
        command(WL_CMD_SYNC_TIME, new WLDeviceSyncTimeCommandParams(new Date()), new WLDeviceCommandCallback<WLDeviceSyncTimeCommandResult>() {
            @Override
            public void onSuccess(WLDevice device, WLDeviceSyncTimeCommandResult result) {
                WLog.d(TAG, "时间同步成功");
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException error) {
                WLog.d(TAG, "时间同步失败 " + error.getMessage());
            }
        });
    }

    /**
     * 设备信息(Device Information)UUID相关定义
     */
    protected static final UUID INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * 参数设置(Parameter Setting)UUID相关定义
     */
    protected static final UUID PARAMETERS_SETTING_SERVICE_UUID = UUID.fromString("00008200-0000-1000-8000-00805f9b34fb");
    /**
     * 数据传输(data Setting)UUID相关定义
     */
    protected static final UUID DATA_SERVICE_UUID = UUID.fromString("00008100-0000-1000-8000-00805f9b34fb");

    /**
     * Device Type UUID
     */
    protected static final UUID INFORMATION_DEVICE_TYPE_CHARACTERISTICS_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * Serial Number UUID
     */
    protected static final UUID INFORMATION_SERIAL_CHARACTERISTICS_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    /**
     * Firmware Revision UUID
     */
    protected static final UUID INFORMATION_FIRMWARE_CHARACTERISTICS_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Hardware Revision UUID
     */
    protected static final UUID INFORMATION_HARDWARE_CHARACTERISTICS_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    /**
     * Firmware Version Time UUID
     */
    protected static final UUID INFORMATION_FIRMWARE_VERSION_TIME_CHARACTERISTICS_UUID = UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
    /**
     * Manufacturer Name UUID
     */
    protected static final UUID INFORMATION_MANUFACTURER_CHARACTERISTICS_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    /**
     * IEEE 11073-20601 Regulatory Certification UUID
     */
    protected static final UUID INFORMATION_IEEE_CHARACTERISTICS_UUID = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

    /**
     * 参数设置(Parameter Setting)UUID
     */
    protected static final UUID PARAMETERS_SETTING_CHARACTERISTICS_UUID = UUID.fromString("00008201-0000-1000-8000-00805f9b34fb");

    /**
     * 数据清除(Data Clear)UUID
     */
    protected static final UUID DATA_CLEAR_CHARACTERISTICS_UUID = UUID.fromString("00008103-0000-1000-8000-00805f9b34fb");
    public static final int PACKAGE_BYTE_SIZE = 168;

    public WWZLBLEDefaultDevice(BluetoothDevice device) {
        super(device);
    }

    public WWZLBLEDefaultDevice(Context context, BluetoothDevice device) {
        super(context, device);
    }

    /**
     * Inner and non-static so it reaches the device's info map, handler and fire methods; each
     * override calls the parent callback first and then parses this device's own characteristics.
     */
    public class DefaultWWZLBLEDeviceBluetoothGattCallback extends WWZLBLEDeviceBluetoothGattCallback {

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery does nothing here beyond what the parent callback does.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                WLog.writelog("-----------------------------WWZLBLEDefaultDevice onServicesDiscovered--------------------------------");

                // 缺少所需服务时直接返回
                if (checkNeedReturn(gatt)) {
                    return;
                }

                // 连接成功
                handler.post(() -> {

                    // These steps run together on the handler in this order: notifications on the
                    // parameter characteristic are requested before the connection is reported, so
                    // commands sent right after connecting have their reply channel already asked
                    // for.
                    postConnectedMsg();

                    fireConnected(null);
                    // Both the listener-side fireConnected and the connect callback get null,
                    // which on this path means no error; the failure path instead passes an
                    // exception.
                    onConnectedCallback(null);
                });


            }
        }

        /**
         * 检查所需服务是否缺失，缺失时回调连接失败
         */
        protected boolean checkNeedReturn(BluetoothGatt gatt) {
            WLog.writelog("-----------------------------WWZLBLEDefaultDevice  checkNeedReturn--------------------------------");

            List<BluetoothGattService> gattServices = gatt.getServices();
            // All three services must be present; one missing is enough to report the connection
            // as failed.
            if (!isFindService(gattServices, INFORMATION_SERVICE_UUID) ||
                    !isFindService(gattServices, PARAMETERS_SETTING_SERVICE_UUID) ||
                    !isFindService(gattServices, DATA_SERVICE_UUID)) {
                // The error goes to fireConnected only; onConnectedCallback is not called on this
                // path.
                fireConnected(new WLDeviceCallbackException(502));
                // True makes onServicesDiscovered return before enabling notifications or
                // reporting success.
                return true;
            }
            return false;
        }

        /**
         * 连接后打开事件
         */
        protected void postConnectedMsg() {
            WLog.writelog("-----------------------------WWZLBLEDefaultDevice  postConnectedMsg--------------------------------");


            // Enables notifications on the parameter-setting characteristic, the source of the
            // battery, request and connect-time frames parsed in onCharacteristicChanged.
            WWZLBLEDefaultDevice.this.notify(PARAMETERS_SETTING_SERVICE_UUID, PARAMETERS_SETTING_CHARACTERISTICS_UUID, true);

        }

        /**
         * 进行命令连接
         */
        protected void doConnect() {
            fireConnected(null);
            onConnectedCallback(null);
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // A failed read stores nothing; a failed IEEE read leaves GET_INFO to its timeout.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            UUID characteristicsUUID = characteristic.getUuid();

            // Each information characteristic is stored as text made by new String(bytes) in the
            // platform default charset; the checks are separate ifs, but a UUID matches at most
            // one of them.
            if (characteristicsUUID.equals(INFORMATION_DEVICE_TYPE_CHARACTERISTICS_UUID)) {
                //Device Type                                                  00002a24-0000-1000-8000-00805f9b34fb
                info.put(WL_DEVICE_INFO_TYPE, new String(characteristic.getValue()));
            }

            if (characteristicsUUID.equals(INFORMATION_SERIAL_CHARACTERISTICS_UUID)) {
                //Serial Number                                                00002a25-0000-1000-8000-00805f9b34fb  设备序列号
                info.put(WL_DEVICE_INFO_SERIAL, new String(characteristic.getValue()));
            }

            if (characteristicsUUID.equals(INFORMATION_FIRMWARE_CHARACTERISTICS_UUID)) {
                //Firmware Revision                                            00002a26-0000-1000-8000-00805f9b34fb  固件
                info.put(WL_DEVICE_INFO_FIRMWARE, new String(characteristic.getValue()));
            }

            if (characteristicsUUID.equals(INFORMATION_HARDWARE_CHARACTERISTICS_UUID)) {
                //Hardware Revision                                            00002a27-0000-1000-8000-00805f9b34fb
                info.put(WL_DEVICE_INFO_HARDWARE, new String(characteristic.getValue()));
            }
            if (characteristicsUUID.equals(INFORMATION_FIRMWARE_VERSION_TIME_CHARACTERISTICS_UUID)) {
                //Firmware Version Time                                        00002a08-0000-1000-8000-00805f9b34fb 固件版本时间
                info.put(WL_DEVICE_INFO_FIRMWARE_VERSION_TIME, new String(characteristic.getValue()));
            }
            if (characteristicsUUID.equals(INFORMATION_MANUFACTURER_CHARACTERISTICS_UUID)) {
                //Manufacturer Name                                     00002a29-0000-1000-8000-00805f9b34fb   制造商名称
                info.put(WL_DEVICE_INFO_MANUFACTURER, new String(characteristic.getValue()));
            }

            // The IEEE value is kept as a hex string rather than text, and this read marks the
            // info as complete: the flag is set and GET_INFO fires with a result built from the
            // whole info map.
            if (characteristicsUUID.equals(INFORMATION_IEEE_CHARACTERISTICS_UUID)) {
                //IEEE
                info.put(WL_DEVICE_INFO_IEEE, HexStringUtils.bytesToHexString(characteristic.getValue()));

                isInfoRead = true;
                fireCommand(WL_CMD_GET_INFO, new WLDeviceInfoResult(info));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            byte[] values = characteristic.getValue();
            UUID characteristicsUUID = characteristic.getUuid();

            // Logged for every completed write, whatever its status or characteristic; the status
            // reaches results only through written.
            WLog.writelog("写操作成功  " + Arrays.toString(values));
            boolean written = status == BluetoothGatt.GATT_SUCCESS;

            if (characteristicsUUID.equals(PARAMETERS_SETTING_CHARACTERISTICS_UUID) && values != null) {
                // Write acknowledgements on the parameter characteristic are matched by the first
                // byte: 1 is time sync, 6 is a control group selected by the second byte. The
                // write's status is reported as soon as it completes, without waiting for a device
                // reply.
                // Reading values[1] or values[2] assumes the written frame is long enough.
                int pType = values[0] & 0xff;

                // Example: a written frame {6, 2, 1} gives pType 6, rsType 2 and third byte 1, so
                // REMOVE_BIND fires; {6, 2, 2} fires DATA_RESET; any other third byte or rsType
                // fires nothing. Frames whose first byte is neither 1 nor 6 fire nothing here, so
                // GET_BATTERY and the request commands get their results only from notifications.
                if (pType == 1) {
                    fireCommand(WL_CMD_SYNC_TIME, new WLDeviceSyncTimeCommandResult(written));
                } else if (pType == 6) {
                    int rsType = values[1] & 0xff;
                    switch (rsType) {
                        case 1:
                            fireCommand(WL_CMD_RESTART, new WLDeviceCommonCommandResult(written));
                            break;
                        case 2:
                            int rebootRestore = values[2] & 0xff;
                            if (rebootRestore == 1) {
                                fireCommand(WL_CMD_REMOVE_BIND, new WLDeviceCommonCommandResult(written));
                            } else if (rebootRestore == 2) {
                                fireCommand(WL_CMD_DATA_RESET, new WLDeviceCommonCommandResult(written));
                            }
                            break;
                        case 3:
                            fireCommand(WL_CMD_POWER_OFF, new WLDeviceCommonCommandResult(written));
                            break;
                    }
                }
            }
            // Any completed write to the data-clear characteristic reports the clear with the
            // write's status, whatever bytes were written.
            if (characteristicsUUID.equals(DATA_CLEAR_CHARACTERISTICS_UUID) && values != null) {
                fireCommand(WL_CMD_CLEAR_DATA, new WLDeviceClearDataCommandResult(written));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            UUID characteristicsUUID = characteristic.getUuid();
            byte[] values = characteristic.getValue();

            // Notification frames on this characteristic carry their type in the first byte, and
            // realValues is the frame without it; e.g. {2, 80, 1} gives pType 2 and realValues
            // {80, 1}.
            if (characteristicsUUID.equals(PARAMETERS_SETTING_CHARACTERISTICS_UUID) && values != null) {
                int pType = values[0] & 0xff;
                byte[] realValues = new byte[values.length - 1];
                System.arraycopy(values, 1, realValues, 0, realValues.length);

                if (pType == 2) {
                    // 读取电量
                    int powerUnit = realValues[0] & 0xff;
                    // The level is stored as a decimal string and the flag is set before any
                    // result fires, whatever the frame length.
                    info.put(WL_DEVICE_INFO_BATTERY, "" + powerUnit);
                    isBatteryRead = true;
                    // Example: {2, 80} gives realValues length 1, so GET_BATTERY fires with level
                    // 80 only and no event; {2, 80, 1} gives length 2, so GET_BATTERY fires with
                    // level 80 and charge state 1, and WL_EVENT_BATTERY fires too; longer frames
                    // fire neither.
                    if (realValues.length == 1) {
                        fireCommand(WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandResult(powerUnit));
                    } else if (realValues.length == 2) {
                        int chargeState = realValues[1] & 0xff;
                        fireCommand(WL_CMD_GET_BATTERY, new WLDeviceBatteryCommandResult(powerUnit, chargeState));
                        fireEvent(WL_EVENT_BATTERY, new WLDeviceBatteryEventResult(powerUnit, chargeState));
                    }
                    // Logged for every battery frame, whether or not a result fired.
                    SaveLogUtils.saveBatteryLog(getAddress(), powerUnit, WWZLBLEManager.getInstance().getContext());
                } else if (pType == 5) {
                    // Type 5 frames are told apart by length: exactly three bytes is a connect or
                    // binding request, chosen by the second byte and parsed from the whole frame;
                    // any other length is the connect-time reply, parsed from realValues without
                    // the type byte.
                    if (values.length == 3) {
                        // Second byte 1 answers REQUEST_CONNECT, 2 is a binding request, and any
                        // other value fires nothing.
                        int requestFlag = values[1] & 0xff;
                        if (requestFlag == 1) {
                            fireCommand(WL_CMD_REQUEST_CONNECT, WLDeviceCommonProtocol.buildGetRequestConnectResult(values));
                        } else if (requestFlag == 2) {
                            // A pending REQUEST_BANDING command takes the frame as its result;
                            // without one, the same frame is treated as a binding request started
                            // by the device and sent as an event.
                            if (isExistCommand(WL_CMD_REQUEST_BANDING)) {
                                fireCommand(WL_CMD_REQUEST_BANDING, WLDeviceCommonProtocol.buildGetRequestBandingResult(values));
                            } else {
                                fireEvent(WL_EVENT_REQUEST_BANDING, WLDeviceCommonProtocol.buildRequestBandingEventResult(values));
                            }
                        }
                    } else {
                        fireCommand(WL_CMD_CONNECT_TIME_GET, WLDeviceCommonProtocol.buildGetConnectTimeResult(realValues));
                    }
                }
            }
        }
    }
}
