/*
 * Manages one Bluetooth LE peripheral through Android's GATT API. It opens and closes the GATT
 * link, tracks a four-value connection state, and runs reads, writes and notification switches
 * through one priority queue; a queued request is sent when it reaches the head, and the head is
 * polled when its GATT callback arrives. Subclasses map command keys to channels and supply the
 * GATT callback; the inner WWZLBLEDeviceBluetoothGattCallback holds the shared link, discovery and
 * queue handling. A command registers its callback under its key, writes its bytes, and ends
 * through fireCommand, fireCommandError, the final fireCommandProgress, a timer timeout or a
 * disconnect. Connect, disconnect, command and upgrade callbacks are posted to the main thread;
 * state-change events go to listeners on a worker pool.
 */
package com.solraren.blesdk.base.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solraren.blesdk.base.DeviceType;
import com.solraren.blesdk.base.DfuService;
import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.WWZLBLEManager;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceDisconnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceEventCallback;
import com.solraren.blesdk.base.callback.WLDeviceUpgradeCallback;
import com.solraren.blesdk.base.params.WLDeviceCommandParams;
import com.solraren.blesdk.base.result.WLDeviceCommandResult;
import com.solraren.blesdk.base.result.WLDeviceConnectStateChangeResult;
import com.solraren.blesdk.base.result.WLDeviceEventResult;
import com.solraren.blesdk.base.utils.HexStringUtils;
import com.solraren.blesdk.base.utils.SaveLogUtils;
import com.solraren.blesdk.base.utils.WLog;
import com.solraren.blesdk.base.utils.WLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * State moves under the instance monitor in connect, disconnect, fireConnected, bluetoothClose and
 * the connection-state callback. The queue and commandCallbackMap each have their own monitor, and
 * on, un and fireEvent lock listeners, so code that touches several of these takes more than one
 * lock.
 */
public abstract class WWZLBLEDevice implements WLDevice {

    private static final String TAG = WWZLBLEDevice.class.getSimpleName();

    /**
     * Values of state. connect moves 0 to 1, fireConnected(null) moves it to 2, disconnect moves 2
     * to 3, and a failed or timed-out connect, a link loss or the adapter turning off return it to
     * 0.
     */
    public static final int BLE_CONNECT_STATE_DISCONNECTED = 0;
    public static final int BLE_CONNECT_STATE_CONNECTING   = 1;
    public static final int BLE_CONNECT_STATE_CONNECTED    = 2;
    public static final int BLE_CONNECT_STATE_DISCONNECTING = 3;

    /**
     * Event name for every WLDeviceConnectStateChangeResult fired after a change of state.
     */
    public static final String WL_EVENT_CONNECT_STATE_CHANGE = "WL_EVENT_CONNECT_STATE_CHANGE";

    /**
     * Keys of the info map. Only name, address and battery are filled in this class, and battery
     * starts as an empty string.
     */
    public static final String WL_DEVICE_INFO_MANUFACTURER = "manufacturer";//制造商
    public static final String WL_DEVICE_INFO_HARDWARE = "hardware";//硬件
    public static final String WL_DEVICE_INFO_FIRMWARE = "firmware";//固件
    public static final String WL_DEVICE_INFO_FIRMWARE_VERSION_TIME = "versionTime";//固件版本产生时间
    public static final String WL_DEVICE_INFO_SERIAL = "serial";//序列号
    public static final String WL_DEVICE_INFO_BATTERY = "battery";//电量
    public static final String WL_DEVICE_INFO_IEEE = "ieee";//IEEE
    public static final String WL_DEVICE_INFO_ADDRESS = "address";//设备地址
    public static final String WL_DEVICE_INFO_TYPE = "deviceType";//设备类型
    public static final String WL_DEVICE_INFO_NAME = "name";//设备名称

    /**
     * The standard client characteristic configuration descriptor. internalNotification writes the
     * enable or disable value to it.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Maps an event name to its callbacks in registration order. A LinkedHashSet keeps the same
     * callback only once per event.
     */
    private final Map<String, Set<WLDeviceEventCallback>> listeners = new HashMap<>();
    /**
     * Holds at most one pending callback per command key, because registerCommand refuses a second
     * one with 601. An entry leaves the map on success, on error, on the final progress step, on
     * timeout, or when the link is cleared.
     */
    private final Map<String, WLDeviceCommandCallback> commandCallbackMap = new HashMap<>();
    /**
     * Pending GATT requests ordered by Request.compareTo. The head is the request in flight, and
     * next() polls it only after its callback arrives.
     */
    private final Queue<Request> queue = new PriorityBlockingQueue<>();
    /**
     * Rising counter used as the priority of reads and writes, so they are sent in the order they
     * were queued.
     */
    private int requestOrder;
    /**
     * Listener delivery runs on this pool of five threads, so separate events may be delivered at
     * the same time and out of order.
     */
    private final ExecutorService eventExecutor = Executors.newFixedThreadPool(5);
    /**
     * Command results are handed to this pool only to be posted to the main-thread handler.
     */
    private final ExecutorService commandExecutors = Executors.newFixedThreadPool(5);

    private DeviceType deviceType;
    protected final Map<String, String> info = new HashMap<>();
    protected int state = BLE_CONNECT_STATE_DISCONNECTED;
    protected WLDeviceConnectCallback connectCallback;
    protected WLDeviceDisconnectCallback disconnectCallback;
    /**
     * Created by each connect. It carries the connect timeout, command timeouts and the discovery
     * retry task, and destroyConnect cancels it, which drops any tasks still scheduled.
     */
    protected Timer timer;
    protected BroadcastReceiver broadcastReceiver;
    /**
     * When true, a lost link keeps gatt open and calls gatt.connect() again instead of tearing
     * down.
     */
    protected boolean enableReconnect = false;
    /**
     * Set when the link comes up and cleared by onServicesDiscovered. The discovery retry task
     * keeps calling discoverServices while it is true.
     */
    protected boolean isServiceDiscovering;
    private Context context;
    private WLDeviceUpgradeCallback mWlDeviceUpgradeCallback;
    /**
     * Set by upgrade and cleared by the DFU listener on completion, abort or error. While it is
     * true, no automatic reconnect is attempted.
     */
    private boolean isUpgrading = false;
    /**
     * Device address taken at construction. upgrade uses it as the DFU target, and
     * onServicesDiscovered uses it to tag its timing log.
     */
    private String MAC;
    public Handler handler;
    public BluetoothGatt gatt;
    /**
     * Set by the three-argument connect before it delegates to the two-argument one.
     */
    public int connectType = 0;
    /**
     * Time of the latest discoverServices call. onServicesDiscovered subtracts it to log how long
     * discovery took.
     */
    private long openServiceTime;

    /**
     * bluetoothDevice is assigned before init because init reads its name and address into info.
     */
    public WWZLBLEDevice(Context context, BluetoothDevice device) {
        bluetoothDevice = device;
        MAC = device.getAddress();
        this.context=context;
        init(context);
    }

    private BluetoothDevice bluetoothDevice;

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Same as the other constructor but with no context. The context field stays null, and
     * framework calls here use the manager's context.
     */
    public WWZLBLEDevice(BluetoothDevice device) {
        bluetoothDevice = device;
        MAC = device.getAddress();
        init();
    }

    /**
     * Creates the main-looper handler that every posted callback uses, then seeds info with name,
     * address and an empty battery value.
     */
    public void init(Context context) {
        handler = new Handler(Looper.getMainLooper());
        info.put(WL_DEVICE_INFO_NAME, bluetoothDevice.getName());
        info.put(WL_DEVICE_INFO_ADDRESS, bluetoothDevice.getAddress());
        info.put(WL_DEVICE_INFO_BATTERY, "");
    }

    /**
     * Same as init(Context), with no context argument.
     */
    public void init() {
        handler = new Handler(Looper.getMainLooper());
        info.put(WL_DEVICE_INFO_NAME, bluetoothDevice.getName());
        info.put(WL_DEVICE_INFO_ADDRESS, bluetoothDevice.getAddress());
        info.put(WL_DEVICE_INFO_BATTERY, "");
    }

    /**
     * Starts a firmware update of the device at MAC. A file path is checked only when no Uri is
     * given; a missing file reports code 810 at once and leaves isUpgrading false.
     * DfuServiceInitiator gets the zip as both Uri and path, with notifications disabled, and runs
     * without foreground mode.
     */
    @Override
    public void upgrade(Uri fileUri, String filePath, WLDeviceUpgradeCallback upgradeCallback) {
        mWlDeviceUpgradeCallback = upgradeCallback;
        if (fileUri == null && filePath != null) {
            File file = new File(filePath);
            if (!file.exists()) {
                mWlDeviceUpgradeCallback.onError(this, new WLDeviceCallbackException(810));
                return;
            }
        }
        isUpgrading = true;
        // Progress, completion and errors come through dfuProgressListener, which clears
        // isUpgrading and unregisters itself on completion, abort or error.
        DfuServiceListenerHelper.registerProgressListener(WWZLBLEManager.getInstance().getContext(), dfuProgressListener);
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(MAC)
                .setDisableNotification(true)
                .setZip(fileUri, filePath)
                .setForeground(false);
        dfuServiceInitiator.start(WWZLBLEManager.getInstance().getContext(), DfuService.class);
    }

    /**
     * Only CONNECTED counts. Connecting, disconnecting and disconnected all return false.
     */
    @Override
    public boolean isConnected() {
        return this.state == BLE_CONNECT_STATE_CONNECTED;
    }

    /**
     * Closed means no gatt object. After a link loss with reconnect enabled, gatt is kept, so this
     * returns false even while state is DISCONNECTED.
     */
    @Override
    public boolean isClose() {
        return gatt == null;
    }

    @Override
    public boolean isUpgrading() {
        return this.isUpgrading;
    }

    @Override
    public String getAddress() {
        return info.get(WL_DEVICE_INFO_ADDRESS);
    }

    @Override
    public DeviceType getDeviceType() {
        // A device whose type was never set reports DeviceType.Unknown.
        return this.deviceType == null ? DeviceType.Unknown : this.deviceType;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public synchronized void connect(WLDeviceConnectCallback cb) {
        // Defaults to a 30-second timeout.
        connect(30, cb);
    }

    /**
     * If a gatt already exists, the new callback is answered at once with 500 and nothing else
     * changes. Otherwise it opens the link without autoConnect, moves to CONNECTING, fires the
     * state event, listens for the adapter turning on or off, and starts a new Timer whose task
     * fails the attempt with 701 after timeOut seconds. Reaching CONNECTED depends on a later
     * fireConnected(null); the link callback alone does not set it.
     */
    @Override
    public synchronized void connect(int timeOut, WLDeviceConnectCallback cb) {
        this.connectCallback = cb;
        // connectCallback is replaced before this check, so the 500 error goes to the new
        // callback, which onConnectedCallback then clears.
        if (this.gatt != null) {
            onConnectedCallback(new WLDeviceCallbackException(500));
        } else {
            // Resets the discovery flag before the new link can report a connection.
            isServiceDiscovering = false;
            this.gatt = bluetoothDevice.connectGatt(WWZLBLEManager.getInstance().getContext(), false, getBluetoothGattCallback());
            Log.d("tai", "-----------------------------connect 获取到gatt--------------------------------");

            WLog.d(TAG, String.format("connect device of [%s - %s]", bluetoothDevice.getAddress(), bluetoothDevice.getName()));
            this.state = BLE_CONNECT_STATE_CONNECTING;
            this.fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(this, this.state));
            // Adapter STATE_OFF tears the link down through bluetoothClose, and STATE_ON only
            // logs. Because EXTRA_STATE defaults to STATE_OFF, an intent without the extra is
            // treated as off.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // This local shadows the state field and holds only the adapter state.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                        if(state == BluetoothAdapter.STATE_ON) {
                            bluetoothOpen();
                        } else if(state == BluetoothAdapter.STATE_OFF) {
                            bluetoothClose();
                        }
                    }
                }
            };
            // Registered on the manager's context. destroyConnect unregisters it on the same
            // context.
            WWZLBLEManager.getInstance().getContext().registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            timer = new Timer();
            // Reads state when it fires. A connect that has already finished is CONNECTED or
            // DISCONNECTED, so the task does nothing. With timeOut 30, the delay is 30 * 1000 =
            // 30000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Here state resolves to the device field, not the receiver's local.
                    if (state == BLE_CONNECT_STATE_CONNECTING) {
                        WLog.d(TAG, String.format("[%s] connect device of %s is time out %ds and state=%d", bluetoothDevice.getAddress(), bluetoothDevice.getName(), timeOut, state));
                        fireConnected(new WLDeviceCallbackException(701));
                    }
                }
            }, timeOut * 1000);
        }
    }

    /**
     * @param timeOut     超时时间
     * @param connectType 连接类型
     * @param cb          返回
     */
    @Override
    public synchronized void connect(int timeOut, int connectType, WLDeviceConnectCallback cb) {
        // Records the type, then runs the normal connect with the same timeout and callback.
        this.connectType = connectType;
        this.connect(timeOut, cb);
    }

    /**
     * Handles the adapter turning off, and returns at once when gatt is already null. Otherwise it
     * drops to DISCONNECTED, fails queued requests and pending commands with 501, and closes gatt.
     * It then finishes whatever was in progress: a pending connect fails with 501, and a pending
     * disconnect is reported as a success.
     */
    public void bluetoothClose() {
        WLog.d(TAG, "bluetooth off");
        synchronized (WWZLBLEDevice.this) {
            if(isClose()) {
                return;
            }
            // The old state is captured before the change because the callbacks below depend on
            // it.
            int oldState = state;
            state = BLE_CONNECT_STATE_DISCONNECTED;
            afterDisconnectedClearCommand();
            destroyConnect();
            if(oldState == BLE_CONNECT_STATE_CONNECTING) {
                onConnectedCallback(new WLDeviceCallbackException(501));
            }
            if(oldState == BLE_CONNECT_STATE_DISCONNECTING) {
                onDisconnectedCallback(null);
            }
            fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state));
        }
    }

    /**
     * Only logs the adapter turning on; no connection step follows here.
     */
    public void bluetoothOpen() {
        WLog.d(TAG, "bluetooth on");
    }

    /**
     * Ends a connect attempt. A null error marks CONNECTED but does not call connectCallback. An
     * error marks DISCONNECTED; if the attempt was still CONNECTING, it disconnects, clears
     * commands, destroys the connection and fails the connect callback with that error. With an
     * error and any other old state, only the state and the event change.
     */
    protected void fireConnected(WLDeviceCallbackException error) {

        synchronized (WWZLBLEDevice.this) {

            int oldState = state;
            this.state = (error == null) ? BLE_CONNECT_STATE_CONNECTED : BLE_CONNECT_STATE_DISCONNECTED;
            if((error != null) && (oldState == BLE_CONNECT_STATE_CONNECTING)) {
                gatt.disconnect();
                afterDisconnectedClearCommand();
                destroyConnect();
                onConnectedCallback(error);
            }
            this.fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state));

            WLog.d(TAG, String.format("[%s] fire connect oldState = %s ,newState = %s", bluetoothDevice.getAddress(), oldState, state));
        }
    }

    /**
     * Same as fireConnected(error), but it first adopts the given gatt, so any teardown
     * disconnects and closes that object.
     */
    protected void fireConnected(BluetoothGatt gatt, WLDeviceCallbackException error) {
        this.gatt=gatt;
        synchronized (WWZLBLEDevice.this) {

            int oldState = state;
            this.state = (error == null) ? BLE_CONNECT_STATE_CONNECTED : BLE_CONNECT_STATE_DISCONNECTED;
            if((error != null) && (oldState == BLE_CONNECT_STATE_CONNECTING)) {
                this.gatt.disconnect();
                afterDisconnectedClearCommand();
                destroyConnect();
                onConnectedCallback(error);
            }
            this.fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state));

            WLog.d(TAG, String.format("[%s] fire connect oldState = %s ,newState = %s", bluetoothDevice.getAddress(), oldState, state));
        }
    }

    /**
     * Teardown order: unregister the adapter receiver, cancel the timer (dropping pending connect,
     * command and discovery tasks), refresh and close gatt, then clear it. Afterwards isClose is
     * true and connect opens a fresh link.
     */
    private synchronized void destroyConnect() {
        if (broadcastReceiver != null) {
            WWZLBLEManager.getInstance().getContext().unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
        WLog.d(TAG, "destroy connect");
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        // refreshGatt must run before close, while the gatt object is still usable.
        if (this.gatt != null) {
            refreshGatt();
            this.gatt.close();
        }
        this.gatt = null;
        WLog.d(TAG, "bluetoothGatt 重置为null");
    }

    /**
     * True while a connect callback is waiting. onConnectedCallback clears it, so true means the
     * attempt has not been answered yet.
     */
    protected boolean isNeedConnectedCallback() {
        return this.connectCallback != null;
    }

    /**
     * Calls the framework's non-public refresh method by reflection. Any failure, including the
     * method not being found, is only logged.
     */
    private synchronized void refreshGatt() {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            WLog.d(TAG, "An exception occurred while refreshing device");
        }
    }

    /**
     * Creates the event's set on first use. Adding a callback that is already registered for the
     * event has no effect.
     */
    @Override
    public void on(String eventName, WLDeviceEventCallback cb) {
        synchronized (listeners) {
            if (!listeners.containsKey(eventName)) {
                listeners.put(eventName, new LinkedHashSet<WLDeviceEventCallback>());
            }
            listeners.get(eventName).add(cb);
        }
    }

    /**
     * Removing the last callback leaves an empty set in the map, so fireEvent still schedules a
     * task for that event but delivers to no one.
     */
    @Override
    public void un(String eventName, WLDeviceEventCallback cb) {
        synchronized (listeners) {
            if (listeners.containsKey(eventName)) {
                listeners.get(eventName).remove(cb);
            }
        }
    }

    @Override
    public void setEnableReConnect(boolean enableReconnect) {
        // Read when the link drops and when service discovery gives up.
        this.enableReconnect = enableReconnect;
    }

    /**
     * Reuses the existing gatt through gatt.connect() and does nothing once gatt has been
     * destroyed. It leaves state unchanged, so a link that comes back arrives as a CONNECTED
     * callback while state is DISCONNECTED.
     */
    private void tryReconnect() {

        if (this.gatt != null) {
            WLog.d(TAG, String.format("try to reconnect %s", bluetoothDevice.getAddress()));
            this.gatt.connect();
        }
    }

    @Override
    public synchronized void command(String key, WLDeviceCommandParams params, WLDeviceCommandCallback cb) {
        // Defaults to a 30-second command timeout.
        command(key, params, 30, cb);
    }

    /**
     * An unknown key (a null channel) does nothing, and cb is never called. registerCommand
     * validates and records cb, and any refusal is already reported to cb. Payloads for the
     * 6e400001 service are written whole. For other services, more than 20 bytes is refused with
     * 403 through fireCommandError, which finds the callback just registered, removes it and
     * reports the error; a 21-byte payload takes that path.
     */
    @Override
    public synchronized void command(String key, WLDeviceCommandParams params, int timeOut, WLDeviceCommandCallback cb) {

        CommandChannelInfo cmd = getCommandChannelInfo(key);
        if (cmd != null) {
            if (registerCommand(cmd, timeOut, cb)) {
                byte[] bytes = params.toBytes();
                WLog.d(TAG, "请求发送数据->" + HexStringUtils.bytesToHexString(bytes));
                // UUID.toString gives lowercase hex, so the comparison needs the lowercase
                // literal.
                if(cmd.getService().toString().equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e")){
                    WLog.d(TAG, "LT command");
                    write(cmd.getService(), cmd.getCharacteristic(), bytes);
                    // afterRegisterCommand runs only after the bytes are queued.
                    afterRegisterCommand(cmd.getKey(), cb);
                } else {
                    if (bytes.length <= 20) {
                        WLog.d(TAG, "请求数据没有超过20字节");
                        write(cmd.getService(), cmd.getCharacteristic(), bytes);
                        afterRegisterCommand(cmd.getKey(), cb);
                    } else {
                        WLog.d(TAG, "请求数据超过20字节");
                        fireCommandError(key, new WLDeviceCallbackException(403));
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: no callback is registered and there is no size check, so write splits long
     * payloads for services other than 6e400001. An unknown key does nothing.
     */
    @Override
    public synchronized void command(String key, WLDeviceCommandParams params) {
        CommandChannelInfo cmd = getCommandChannelInfo(key);
        if (cmd != null) {
            write(cmd.getService(), cmd.getCharacteristic(), params.toBytes());
        }
    }

    /**
     * True while a callback for that command is pending.
     */
    public synchronized boolean isExistCommand(String commandName) {
        synchronized (commandCallbackMap) {
            return this.commandCallbackMap.containsKey(commandName);
        }
    }

    /**
     * Checks run in this order: a duplicate key gives 601, no gatt gives 501, a missing service
     * gives 502, and a missing characteristic gives 503. Each refusal is posted to cb on the main
     * thread, and the method returns false. On success, cb is stored and, if timeOut is positive,
     * a timer task fails it with 701 after timeOut seconds; with 30, that is 30000 ms. Zero or a
     * negative value means no timeout.
     */
    protected synchronized boolean registerCommand(CommandChannelInfo commandInfo, int timeOut, WLDeviceCommandCallback cb) {

        String key = commandInfo.getKey();
        printCallback(key, "register  before");
        synchronized (commandCallbackMap) {
            if (this.commandCallbackMap.containsKey(key)) {
                commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(601))));
                return false;
            }
        }

        if (this.gatt == null) {
            commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(501))));
            return false;
        }

        if (this.gatt.getService(commandInfo.getService()) == null) {
            commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(502))));
            return false;
        }

        if (this.gatt.getService(commandInfo.getService()).getCharacteristic(commandInfo.getCharacteristic()) == null) {
            commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(503))));
            return false;
        }

        synchronized (commandCallbackMap) {
            commandCallbackMap.put(key, cb);
        }
        if (timeOut > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (commandCallbackMap) {
                        if (commandCallbackMap.containsKey(key)) {
                            // Removes the entry only if it still holds this same callback. A
                            // command that finished and was registered again under the same key is
                            // left alone.
                            if (commandCallbackMap.get(key).equals(cb)) {

                                printCallback(key, "timeout remove  before");
                                commandCallbackMap.remove(key);
                                printCallback(key, "timeout remove  after");

                                WLog.d(TAG, String.format("[%s] registerCommand %s is time out %s", bluetoothDevice.getAddress(), key, timeOut));
                                handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(701, "key=" + key + "  timeOut=" + timeOut + "s")));
                            }
                        }
                    }
                }
            }, timeOut * 1000);
        }
        return true;
    }

    /**
     * Maps a command key to its service and characteristic. A null return makes both command
     * methods do nothing.
     */
    protected abstract CommandChannelInfo getCommandChannelInfo(String commandName);

    /**
     * connect passes this callback to connectGatt, and every link, discovery and queue event
     * arrives through it.
     */
    protected abstract BluetoothGattCallback getBluetoothGattCallback();

    protected abstract void afterWriterCommand(UUID service, byte[] data);

    /**
     * Called after the command's bytes have been queued, with the command key and its callback.
     */
    protected abstract void afterRegisterCommand(String commandName, WLDeviceCommandCallback cb);

    /**
     * Logs every pending command key. It takes the commandCallbackMap lock, which is reentrant, so
     * callers already holding it can call this.
     */
    public void printCallback(String key, String func) {
        synchronized (commandCallbackMap) {
            WLog.d(TAG, "print " + key + " " + func);
            for (Map.Entry<String, WLDeviceCommandCallback> m : commandCallbackMap.entrySet()) {
                WLog.d(TAG, m.getKey());
            }
            WLog.d(TAG, "print end");
        }
    }

    /**
     * With no gatt, reports 501. With a gatt while not CONNECTED (connecting, disconnecting, or
     * disconnected with gatt kept for reconnect), it tears down at once, fails a pending connect
     * with 501, marks DISCONNECTED and reports success. When CONNECTED, it asks the stack to
     * disconnect and moves to DISCONNECTING; success is reported later by the link callback or
     * bluetoothClose.
     */
    @Override
    public synchronized void disconnect(WLDeviceDisconnectCallback cb) {
        this.disconnectCallback = cb;
        if (gatt == null) {
            Log.i(TAG, String.format("The device %s has been disconnected.", bluetoothDevice.getAddress()));
            onDisconnectedCallback(new WLDeviceCallbackException(501));
        } else {
            WLog.d(TAG, String.format("[%s] disconnect state = %s", bluetoothDevice.getAddress(), state));
            if (state != BLE_CONNECT_STATE_CONNECTED) {
                gatt.disconnect();
                afterDisconnectedClearCommand();
                destroyConnect();
                // Read before state is reset on the next line, so a connect still in progress is
                // failed first.
                if (state == BLE_CONNECT_STATE_CONNECTING) {
                    onConnectedCallback(new WLDeviceCallbackException(501));
                }
                state = BLE_CONNECT_STATE_DISCONNECTED;
                onDisconnectedCallback(null);
            }
            // Never true after the branch above, because that branch sets DISCONNECTED, so the two
            // branches are exclusive.
            if (state == BLE_CONNECT_STATE_CONNECTED) {
                gatt.disconnect();
                state = BLE_CONNECT_STATE_DISCONNECTING;
            }
            fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state));
        }
    }

    /**
     * Empties the whole queue, including the request in flight, then removes every pending command
     * and posts 501 to each callback. Iterator.remove is used because the map is changed while it
     * is being walked.
     */
    private void afterDisconnectedClearCommand() {
        synchronized (queue) {
            queue.clear();
        }

        synchronized (commandCallbackMap) {
            Iterator<String> iterator=commandCallbackMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (commandCallbackMap.get(key) != null) {
                    final WLDeviceCommandCallback cb = commandCallbackMap.get(key);
                    iterator.remove();

                    commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(501))));
                }
            }
        }
    }

    /**
     * beforeFireCommand runs first, outside the lock, even when no callback is pending. A result
     * with no pending callback is dropped. Otherwise the entry is removed before onSuccess is
     * posted, so a late timeout finds nothing to fail.
     */
    protected void fireCommand(String key, WLDeviceCommandResult result) {
        beforeFireCommand(key, result);
        synchronized (commandCallbackMap) {
            if (commandCallbackMap.get(key) != null) {
                final WLDeviceCommandCallback cb = commandCallbackMap.get(key);
                commandCallbackMap.remove(key);
                printCallback(key, "fireCommand  after");
                commandExecutors.execute(() -> handler.post(() -> cb.onSuccess(WWZLBLEDevice.this, result)));
            }
        }
    }

    /**
     * Removes the pending callback and posts the error to it. With nothing pending, the error is
     * dropped.
     */
    protected void fireCommandError(String key, WLDeviceCallbackException error) {
        synchronized (commandCallbackMap) {
            if (commandCallbackMap.get(key) != null) {
                final WLDeviceCommandCallback cb = commandCallbackMap.get(key);
                commandCallbackMap.remove(key);

                printCallback(key, "fireCommandError  after");
                commandExecutors.execute(() -> handler.post(() -> cb.onError(WWZLBLEDevice.this, error)));
            }
        }
    }

    /**
     * Each call posts onSuccess, but the callback stays registered until sum equals num. For sum
     * 3, calls with num 1 and 2 keep it, and num 3 removes it. The command timeout still applies
     * while the callback stays registered.
     */
    protected void fireCommandProgress(String key, int sum, int num, WLDeviceCommandResult result) {
        synchronized (commandCallbackMap) {
            if (commandCallbackMap.get(key) != null) {
                final WLDeviceCommandCallback cb = commandCallbackMap.get(key);
                if (sum == num) {
                    commandCallbackMap.remove(key);
                    printCallback(key, "fireCommandProgress  after");
                }
                commandExecutors.execute(() -> handler.post(() -> cb.onSuccess(WWZLBLEDevice.this, result)));
            }
        }
    }

    /**
     * disconnectCallback is not cleared after delivery, so the same callback is used for any later
     * result until disconnect stores another.
     */
    private void onDisconnectedCallback(WLDeviceCallbackException error) {
        if (disconnectCallback != null) {
            handler.post(() -> {
                if (error == null) {
                    disconnectCallback.onSucceed(WWZLBLEDevice.this);
                } else {
                    disconnectCallback.onError(WWZLBLEDevice.this, error);
                }
            });
        }
    }

    /**
     * Takes and clears the callback before posting, so each connect callback is answered at most
     * once. A later completion, such as a timeout after a failure, only logs.
     */
    protected void onConnectedCallback(WLDeviceCallbackException error) {
        if (this.connectCallback == null) {
            WLog.e(TAG, "onConnectedCallback,connectCallback is empty,error = " + error);
        } else {
            final WLDeviceConnectCallback cb = this.connectCallback;
            this.connectCallback = null;
            if (error == null) {
                Log.d("tai", "-----------------------------WWZLBLEDevice  onConnectedCallback onSucceed--------------------------------");
                handler.post(() -> cb.onSucceed(WWZLBLEDevice.this, null));
            } else {
                handler.post(() -> cb.onError(WWZLBLEDevice.this, error));
            }
        }
    }

    /**
     * Hook for subclasses to inspect a result before its callback is looked up. It is empty here.
     */
    protected void beforeFireCommand(String key, WLDeviceCommandResult result) {
    }

    /**
     * Listeners run on an eventExecutor thread, not the main thread. An event with no registered
     * name is not scheduled at all.
     */
    protected void fireEvent(String key, WLDeviceEventResult result) {
        if (listeners.containsKey(key)) {
            eventExecutor.execute(() -> {
                Set<WLDeviceEventCallback> set;
                // Iterates a copy taken under the listeners lock, so on()/un() during delivery
                // cannot race with it.
                synchronized (listeners) {
                    set = new LinkedHashSet<>(listeners.get(key));
                }
                for (WLDeviceEventCallback cb : set) {
                    cb.onData(WWZLBLEDevice.this, result);
                }
            });
        }
    }

    /**
     * Linear search of the services on this.gatt. Returns null with no gatt, and before discovery,
     * when the service list is empty.
     */
    protected BluetoothGattService getBluetoothGattService(UUID serviceUUId) {
        if (gatt == null) {
            return null;
        } else {
            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getUuid().equals(serviceUUId)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Same search on a given gatt, such as the one handed to a callback before this.gatt is
     * updated.
     */
    protected BluetoothGattService getBluetoothGattService(BluetoothGatt gatt,UUID serviceUUId) {
        BluetoothGattService bluetoothGattService = null;
        if(gatt == null) {
            bluetoothGattService = null;
        } else {
            List<BluetoothGattService> services = gatt.getServices();
            for(BluetoothGattService service:services){
                if(service.getUuid().equals(serviceUUId)){
                    bluetoothGattService = service;
                    break;
                }
            }
        }
        return bluetoothGattService;
    }

    public boolean isFindService(UUID serviceUUId){
        return getBluetoothGattService(serviceUUId) != null;
    }
    public boolean isFindService(BluetoothGatt gatt,UUID serviceUUId){
        return getBluetoothGattService(gatt,serviceUUId) != null;
    }
    /**
     * Searches a service list the caller already has. The list must not be null.
     */
    public boolean isFindService(List<BluetoothGattService> services,UUID serviceUUId){
        boolean isFind = false;
        for(BluetoothGattService service:services){
            if(service.getUuid().equals(serviceUUId)){
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    /**
     * Depends on getBluetoothGattCharacteristic, so it has the same need for a non-null gatt.
     */
    public boolean isFindCharacteristic(UUID serviceUUId, UUID characteristicUUId) {
        return getBluetoothGattCharacteristic(serviceUUId, characteristicUUId) != null;
    }

    /**
     * Requires a non-null this.gatt. Returns null when the service or the characteristic is
     * absent.
     */
    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(UUID service, UUID characteristic) {

        return this.gatt.getService(service) == null ? null : this.gatt.getService(service).getCharacteristic(characteristic);
    }

    /**
     * Unlike write, there is no gatt check here. With no gatt, internalNotification returns false
     * and next() drops the request. Example: with a write of priority 7 in flight, the new request
     * gets priority 7.
     */
    public void notify(UUID service, UUID characteristic, boolean enable) {
        synchronized (queue) {
            WLog.d(TAG, String.format("[%s] notify %s & %s [%s]", bluetoothDevice.getAddress(), service.toString(), characteristic.toString(), String.valueOf(enable)));
            // Notification requests take the priority of the request in flight (0 with none), so
            // they sort ahead of writes already waiting in the queue but stay behind the head.
            int priority = queue.isEmpty() ? 0 : queue.peek().getPriority();
            Request item = enable ? Request.newEnableNotificationRequest(service, characteristic, priority) : Request.newDisableNotificationRequest(service, characteristic, priority);
            queue.add(item);
            // Sent at once only when this request is the sole entry; otherwise next() sends it
            // when it reaches the head. One that cannot be sent is dropped for the next.
            if (queue.size() == 1 && !internalNotification(item)) {
                next();
            }
        }
    }

    /**
     * Returns silently with no gatt. startNow is taken before adding, so only a write into an
     * empty queue is sent here, and later writes wait for next(). Data for the 6e400001 service is
     * queued as one request whatever its length.
     */
    protected void write(UUID service, UUID characteristic, byte[] data) {
        if (gatt == null) {
            return;
        }
        synchronized (queue) {
            boolean startNow = queue.isEmpty();
            if(service.toString().equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e")){
                WLog.d(TAG, "LT CMD");
                queue.add(Request.newWriteRequest(service, characteristic, data, ++requestOrder));
            } else {
                if (data.length > 20) {
                    // split into 20-byte packets
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    // Writes to any service but the 6e400001 one are split into packets of at most
                    // 20 bytes, queued in order. Example: 45 bytes become packets of 20, 20 and 5,
                    // each with the next request order as its priority.
                    while (buffer.remaining() > 0) {
                        byte[] nextBytes = new byte[buffer.remaining() >= 20 ? 20 : buffer.remaining()];
                        buffer.get(nextBytes);
                        queue.add(Request.newWriteRequest(service, characteristic, nextBytes, ++requestOrder));
                    }
                } else {
                    queue.add(Request.newWriteRequest(service, characteristic, data, ++requestOrder));
                }
            }

            WLog.d(TAG, String.format("[%s] write data to %s & %s [%s]", bluetoothDevice.getAddress(), service.toString(), characteristic.toString(), HexStringUtils.bytesToHexString(data)));
            // Sends the queue head rather than the new request, so a split write starts with its
            // first packet. A head that cannot be sent is dropped, and the next one is tried.
            if (startNow && !internalWrite(queue.peek())) {
                next();
            }
        }
    }

    /**
     * Reads a characteristic's value, despite the factory's name. It is sent at once only when the
     * queue held nothing else.
     */
    protected void read(UUID service, UUID characteristic) {
        if (gatt == null) {
            return;
        }
        synchronized (queue) {
            WLog.d(TAG, String.format("[%s] read data to %s & %s", bluetoothDevice.getAddress(), service.toString(), characteristic.toString()));
            Request item = Request.newReadDescriptorRequest(service, characteristic, ++requestOrder);
            queue.add(item);
            if (queue.size() == 1 && !internalRead(item)) {
                next();
            }
        }
    }

    /**
     * Two steps: enable or disable the characteristic locally, then write the matching value to
     * its configuration descriptor. Returns false with no gatt, a missing characteristic, a
     * refused local switch, a missing descriptor or a refused descriptor write. Only an accepted
     * write leads to onDescriptorWrite, which advances the queue.
     */
    private boolean internalNotification(Request item) {
        if (gatt == null) {
            return false;
        }
        boolean enable = Request.Type.ENABLE_NOTIFICATION.equals(item.getType());
        BluetoothGattCharacteristic bluetoothGattCharacteristic = getBluetoothGattCharacteristic(item.getService(), item.getCharacteristic());
        if (bluetoothGattCharacteristic != null && gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enable)) {
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                return false;
            }
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            boolean effect = gatt.writeDescriptor(descriptor);

            if (effect) {
                WLog.d(TAG, String.format("[%s] %s notification by %s & %s is successfully", bluetoothDevice.getAddress(), !enable ? "disable" : "enable", item.getService(), item.getCharacteristic()));
            } else {
                WLog.e(TAG, String.format("[%s] %s notification by %s & %s is failed", bluetoothDevice.getAddress(), !enable ? "disable" : "enable", item.getService(), item.getCharacteristic()));
            }
            return effect;
        }
        return false;
    }

    /**
     * The condition short-circuits, so nothing is written unless gatt, data and characteristic all
     * exist. True only when writeCharacteristic accepts the request.
     */
    private boolean internalWrite(Request item) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = getBluetoothGattCharacteristic(item.getService(), item.getCharacteristic());
        WLog.d(TAG, String.format("[%s] send data to %s & %s [%s]", bluetoothDevice.getAddress(), item.getService().toString(), item.getCharacteristic().toString(), HexStringUtils.bytesToHexString(item.getData())));
        return gatt != null && item.getData() != null && bluetoothGattCharacteristic != null && bluetoothGattCharacteristic.setValue(item.getData()) && gatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * True only when readCharacteristic accepts the request. The value arrives later in
     * onCharacteristicRead.
     */
    private boolean internalRead(Request item) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = getBluetoothGattCharacteristic(item.getService(), item.getCharacteristic());
        boolean result = gatt != null &&
                bluetoothGattCharacteristic != null &&
                gatt.readCharacteristic(bluetoothGattCharacteristic);

        if (result) {
            WLog.d(TAG, String.format("[%s] read by %s & %s is successfully", bluetoothDevice.getAddress(), item.getService(), item.getCharacteristic()));
        } else {
            WLog.e(TAG, String.format("[%s] read by %s & %s is failed", bluetoothDevice.getAddress(), item.getService(), item.getCharacteristic()));
        }

        return result;
    }

    /**
     * Moves the request queue forward. Runs from every read, write and descriptor callback, so
     * each GATT operation has to end in one of those callbacks, or the queue stalls; a request
     * that cannot be sent is dropped and the next one sent.
     */
    private boolean next() {
        Request item;
        synchronized (queue) {
            // poll removes the finished head, and peek leaves the new head queued so it stays in
            // flight until its own callback arrives.
            queue.poll();
            item = queue.peek();
        }
        boolean result = false;
        if (item != null) {
            WLog.d(TAG, "[" + bluetoothDevice.getAddress() + "] queue current has " + queue.size() + ". it's will next at " + item.getService() + " & " + item.getCharacteristic());
            // The send happens outside the queue lock. Requests added meanwhile only join the
            // queue, because it is not empty.
            switch (item.getType()) {
                case READ: {
                    result = internalRead(item);
                    break;
                }
                case WRITE: {
                    result = internalWrite(item);
                    break;
                }
                case ENABLE_NOTIFICATION: {
                    result = internalNotification(item);
                    break;
                }
                case DISABLE_NOTIFICATION: {
                    result = internalNotification(item);
                    break;
                }
            }
            // afterRequest sees every attempt, including ones that failed to send, before the next
            // is tried.
            afterRequest(item, result);
            if (!result) {
                // Each failed request is dropped by the next poll. A run of failures recurses once
                // per failure until one is accepted or the queue empties.
                return next();
            }
        }
        return result;
    }

    /**
     * Hook for subclasses after each send attempt made by next(). It is empty here.
     */
    protected void afterRequest(Request request, boolean sendResult) {
    }

    /**
     * Shared GATT handling for subclasses. The read, write and descriptor overrides are the only
     * places next() is called after a send, so an override that skips super stalls the queue.
     */
    public class WWZLBLEDeviceBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            WLog.d(TAG, String.format("[%s] connect status = %s and state = %s", bluetoothDevice.getAddress(), status, newState));
            synchronized (WWZLBLEDevice.this) {
                int oldState = state;

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (oldState == BLE_CONNECT_STATE_CONNECTING || WWZLBLEDevice.this.gatt != null) {
                        WWZLBLEDevice.this.gatt = gatt;
                        isServiceDiscovering = true;
                        timer.schedule(new TimerTask() {
                            // Makes up to three discoverServices calls, waiting 5 s after an
                            // accepted call and 0.5 s after a refused one, and stops early once
                            // onServicesDiscovered clears the flag. Three accepted calls take 15 s
                            // after the initial 500 ms delay. Timer runs its tasks on one thread,
                            // so the connect and command timeouts on this timer wait while this
                            // loop sleeps.
                            private int retry = 0;

                            @Override
                            public void run() {
                                // up to 3 discovery attempts while no services have been reported
                                while (retry < 3 && isServiceDiscovering) {
                                    try {
                                        retry++;
                                        if (retry > 1) {
                                            WLogger.i("dev_init", "t", "0",
                                                    "addr", getInfo(WL_DEVICE_INFO_ADDRESS),
                                                    "retry", String.valueOf(retry));
                                        }
                                        openServiceTime = System.currentTimeMillis();
                                        boolean result = gatt.discoverServices();
                                        WLog.d(TAG, String.format("[%s] retry request service discovery result is %s ", bluetoothDevice.getAddress(), result));
                                        Thread.sleep(result ? 5000 : 500);
                                    } catch (InterruptedException e) {
                                        WLog.e(TAG, e);
                                    }
                                }

                                synchronized (WWZLBLEDevice.this) {
                                    // Discovery never reported: the link is dropped and commands
                                    // fail with 501. A reconnect follows only when enabled, not
                                    // upgrading, and state is DISCONNECTED. If the connect was
                                    // still in progress, it tears down and fails with 505.
                                    if (isServiceDiscovering) {
                                        int error = 505;
                                        WLogger.e("dev_init", "t", "0",
                                                "addr", getInfo(WL_DEVICE_INFO_ADDRESS),
                                                "err", String.valueOf(error));

                                        gatt.disconnect();
                                        afterDisconnectedClearCommand();
                                        if (enableReconnect && state == BLE_CONNECT_STATE_DISCONNECTED && !isUpgrading()) {
                                            tryReconnect();
                                        }

                                        if(state == BLE_CONNECT_STATE_CONNECTING) {
                                            destroyConnect();
                                            state = BLE_CONNECT_STATE_DISCONNECTED;
                                            onConnectedCallback(new WLDeviceCallbackException(error));
                                            fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state));
                                        }
                                    }
                                }
                            }
                        },500);

                    }
                }

                // Reacts only to the current gatt object, so reports from a closed or different
                // gatt are ignored. With reconnect enabled and an old state of CONNECTED, gatt is
                // kept and gatt.connect() is called unless upgrading. An old state of
                // DISCONNECTING destroys the link and reports the disconnect as success. An old
                // state of CONNECTING destroys it and fails the connect with 501.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if ((WWZLBLEDevice.this.gatt != null) && (WWZLBLEDevice.this.gatt == gatt)) {
                        state = BLE_CONNECT_STATE_DISCONNECTED;
                        afterDisconnectedClearCommand();
                        if (!enableReconnect || oldState == BLE_CONNECT_STATE_DISCONNECTING || oldState == BLE_CONNECT_STATE_CONNECTING) {
                            destroyConnect();
                        }
                        if (oldState == BLE_CONNECT_STATE_DISCONNECTING) {
                            onDisconnectedCallback(null);
                        }
                        if (oldState == BLE_CONNECT_STATE_CONNECTING) {
                            onConnectedCallback(new WLDeviceCallbackException(501));
                        }
                        // This event also carries the GATT status from the stack.
                        fireEvent(WL_EVENT_CONNECT_STATE_CHANGE, new WLDeviceConnectStateChangeResult(WWZLBLEDevice.this, state, status));

                        if (enableReconnect && oldState != BLE_CONNECT_STATE_DISCONNECTING && oldState != BLE_CONNECT_STATE_CONNECTING && !isUpgrading()) {
                            tryReconnect();
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            WLogger.i("dev_init", "t", "0",
                    "addr", getAddress());
            long costTime = System.currentTimeMillis() - openServiceTime;
            WLog.d(TAG, MAC+" 耗时 "+"开启服务 " + costTime + "ms");
            SaveLogUtils.saveOpenServiceLog(MAC, costTime, WWZLBLEManager.getInstance().getContext());
            synchronized (WWZLBLEDevice.this) {
                isServiceDiscovering = false;
            }
            WLog.d(TAG, String.format("[%s] on services discovery status is %s ", bluetoothDevice.getAddress(), status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            WLog.d(TAG, String.format("[%s] on characteristic read by %s, it is data [%s] and status is %s", bluetoothDevice.getAddress(), characteristic.getUuid().toString(), HexStringUtils.bytesToHexString(characteristic.getValue()), status));
            super.onCharacteristicRead(gatt, characteristic, status);
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            WLog.d(TAG, String.format("[%s] on characteristic write by %s, it is data [%s] and status is %s", bluetoothDevice.getAddress(), characteristic.getUuid().toString(), HexStringUtils.bytesToHexString(characteristic.getValue()), status));
            super.onCharacteristicWrite(gatt, characteristic, status);
            next();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            next();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            next();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            WLog.d(TAG, String.format("[%s] on rssi change", rssi));
        }
    }

    /**
     * One queued GATT operation. Reads and writes take the rising requestOrder as priority, and
     * notification switches take the priority of the head.
     */
    private static final class Request implements Comparable<Request> {
        private UUID service;
        private UUID characteristic;
        private Type type;
        private int priority;
        private byte[] data;

        private Request(Type type, UUID service, UUID characteristic) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.priority = 0;
            this.data = null;
        }


        private Request(Type type, UUID service, UUID characteristic, int priority) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.priority = priority;
            this.data = null;
        }

        private Request(Type type, UUID service, UUID characteristic, byte[] data, int priority) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.priority = priority;
            this.data = data;
        }

        /**
         * Creates a READ request, which internalRead serves with readCharacteristic.
         */
        private static Request newReadDescriptorRequest(UUID service, UUID characteristic, int priority) {
            return new Request(Type.READ, service, characteristic, priority);
        }

        private static Request newWriteRequest(UUID service, UUID characteristic, byte[] data, int priority) {
            return new Request(Type.WRITE, service, characteristic, data, priority);
        }

        private static Request newEnableNotificationRequest(UUID service, UUID characteristic, int priority) {
            return new Request(Type.ENABLE_NOTIFICATION, service, characteristic, priority);
        }

        private static Request newDisableNotificationRequest(UUID service, UUID characteristic, int priority) {
            return new Request(Type.DISABLE_NOTIFICATION, service, characteristic, priority);
        }

        private UUID getService() {
            return service;
        }

        public void setService(UUID service) {
            this.service = service;
        }

        private UUID getCharacteristic() {
            return characteristic;
        }

        public void setCharacteristic(UUID characteristic) {
            this.characteristic = characteristic;
        }

        public byte[] getData() {
            return data;
        }

        public Type getType() {
            return type;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        private int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(Request o) {
            // Lower priority values are served first. Reads and writes take a rising request
            // order, so they keep their insertion order and never sort ahead of the request in
            // flight.
            return getPriority() - o.getPriority();
        }

        /**
         * next() picks the send method from this type, and both notification types go to
         * internalNotification.
         */
        private enum Type {
            WRITE,
            READ,
            ENABLE_NOTIFICATION,
            DISABLE_NOTIFICATION,
        }
    }

    /**
     * Binds a command key to the service and characteristic it writes to. The key also indexes the
     * pending callbacks.
     */
    public static class CommandChannelInfo {
        private String key;
        private UUID service;
        private UUID characteristic;

        public CommandChannelInfo(String key, UUID service, UUID characteristic) {
            this.key = key;
            this.service = service;
            this.characteristic = characteristic;
        }

        public String getKey() {
            return key;
        }


        public UUID getService() {
            return service;
        }


        public UUID getCharacteristic() {
            return characteristic;
        }


    }


    /**
     * Only progress, completion, abort and error are acted on, and each result is posted to the
     * main thread. deviceAddress is not checked.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (mWlDeviceUpgradeCallback != null) {
                handler.post(() -> mWlDeviceUpgradeCallback.onProgress(WWZLBLEDevice.this, percent, avgSpeed));
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            if (mWlDeviceUpgradeCallback != null) {
                handler.post(() -> mWlDeviceUpgradeCallback.onSuccess(WWZLBLEDevice.this));
            }
            isUpgrading = false;
            DfuServiceListenerHelper.unregisterProgressListener(WWZLBLEManager.getInstance().getContext(), this);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // An abort is reported as code 899, like an error.
            WLog.writelog("onDfuAborted: 由于意外原因，升级流产 升级失败" + deviceAddress);
            if (mWlDeviceUpgradeCallback != null) {
                handler.post(() -> mWlDeviceUpgradeCallback.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(899)));
            }
            isUpgrading = false;
            DfuServiceListenerHelper.unregisterProgressListener(WWZLBLEManager.getInstance().getContext(), this);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            WLog.writelog("onError: 升级失败" + deviceAddress + ",message:" + message);
            if (mWlDeviceUpgradeCallback != null) {
                handler.post(() -> mWlDeviceUpgradeCallback.onError(WWZLBLEDevice.this, new WLDeviceCallbackException(899)));
            }
            isUpgrading = false;
            DfuServiceListenerHelper.unregisterProgressListener(WWZLBLEManager.getInstance().getContext(), this);
        }
    };
}
