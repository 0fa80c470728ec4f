/*
 * Keeps one process-wide Bluetooth LE controller for lock devices. It owns the adapter and
 * scanner, relays radio and link events to registered listeners, and tracks connected devices in
 * wlMap, keyed by MAC. init must run first, because it stores the Context, creates the Handler and
 * registers the broadcast receiver that later calls rely on. A connect call asks the BLE manager
 * library to find the device and wraps the result as a lock device. It then queues the request so
 * that only the head of a first-in, first-out queue connects at a time. Commands look the MAC up
 * in wlMap and report DEVICE_NOT_EXISTS when it is absent.
 */
package com.velraria.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.velraria.sdk.listener.OnDeviceConnectionListener;
import com.velraria.sdk.listener.OnDeviceDisConnectListener;
import com.velraria.sdk.listener.OnDeviceOpenLockListener;
import com.velraria.sdk.listener.OnDeviceRequestTransmitListener;
import com.velraria.sdk.utils.CommonBLEFunc;
import com.velraria.sdk.utils.ErrorCodeUtil;
import com.velraria.sdk.utils.SDKFileUtils;
import com.velraria.sdk.utils.WBleLog;
import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.WLDeviceScanResult;
import com.solraren.blesdk.base.WWZLBLEManager;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceCommandCallback;
import com.solraren.blesdk.base.callback.WLDeviceDisconnectCallback;
import com.solraren.blesdk.base.callback.WLDeviceManagerScanCallback;
import com.solraren.blesdk.base.result.WLDeviceConnectResult;
import com.solraren.blesdk.base.utils.WLogger;
import com.solraren.blesdk.lock.WWZLBLELockDevice;
import com.solraren.blesdk.lock.params.WLDeviceOpenLockCommandParams;
import com.solraren.blesdk.lock.params.WLDeviceRequestTransmitCommandParams;
import com.solraren.blesdk.lock.result.WLDeviceOpenLockCommandResult;
import com.solraren.blesdk.lock.result.WLDeviceRequestTransmitCommandResult;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class BluetoothManage {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object. Every caller therefore shares its wlMap, listener sets, flags and
     * timeouts.
     */
    private static BluetoothManage instance = new BluetoothManage();

    private BluetoothManage() {
    }

    public static BluetoothManage getInstance() {
        return instance;
    }

    /**
     * Returns the Context stored by init, or null if init has not run yet.
     */
    public Context getContext() {
        return con;
    }

    /**
     * debug log 信息开关
     */
    private boolean debugLog = false;

    public boolean isDebugLog() {
        return debugLog;
    }

    /**
     * The one-argument form sets this class's flag and the library's flag to the same value.
     */
    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
        WWZLBLEManager.getInstance().setDebugLog(debugLog);
    }

    /**
     * Lets this class's logging and the library's logging be switched separately, for example this
     * class on and the library off.
     */
    public void setDebugLog(boolean debugLog, boolean sdkDebugLog) {
        this.debugLog = debugLog;
        WWZLBLEManager.getInstance().setDebugLog(sdkDebugLog);
    }

    /**
     * log tag
     */
    private String TAG = "sdk";
    /**
     * Set only by init. isOpen, openBluetoothByShow and getPermissions cast it to Activity, so
     * those calls need init to have been given an Activity, or the cast throws ClassCastException.
     */
    private Context con;
    /*** 蓝牙适配器*/
    private BluetoothAdapter mBluetoothAdapter;
    /*** 蓝牙4.0以上的蓝牙扫描器*/
    private BluetoothLeScanner scanner;
    /**
     * 是否正在扫描
     */
    private boolean isScanning;

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * 判断蓝牙是否打开
     */
    public boolean isOpen() {
        // Gives true only when an adapter exists and is already enabled. When the adapter is
        // disabled, the method starts the system enable prompt and returns false at once. The
        // user's answer arrives later through the Activity's onActivityResult, and the radio
        // change arrives through the receiver.
        boolean chk = false;
        Activity mActivity = (Activity) con;
        // The adapter is null when init never ran, or when the device has no Bluetooth, because
        // getDefaultAdapter then returns null.
        if (mBluetoothAdapter == null) {
            chk = false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(intent, 291);
        } else {
            mBluetoothAdapter.enable();
            chk = true;
        }
        return chk;
    }

    /**
     * 根据设备mac地址，判断对应设备是否已经连接
     * 这里不需要传递设备类型，根据设备的mac地址判断即可
     *
     * @param mac 设备mac地址
     * @return true 表示设备已经连接
     */
    public boolean isConnected(String mac) {
        // Tests membership in wlMap only. An entry is added in MyConnectListener.onSucceed. It is
        // removed on disconnect success, on an IS_DISCONNECTED error, on an ACL disconnect
        // broadcast, when the radio turns off, or by removeDevice.
        return wlMap.containsKey(mac);
    }

    /**
     * 判断蓝牙是否打开
     */
    public boolean isBluetoothOpen() {
        // When an adapter is already held, the answer is its live enabled state.
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        // Fetches the adapter for later calls but still answers false. The first call made while
        // the adapter field is null therefore reports false even when the radio is on, and the
        // next call gives the real state.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return false;
    }


    /**
     * @param mac 设备mac
     * @return 是否连接成功并处于可用状态
     */
    public boolean isAbleTransmit(String mac) {
        WWZLBLELockDevice device = (WWZLBLELockDevice) wlMap.get(mac);
        // A mac with no device is never ready; otherwise the result comes from the static
        // TRANSMIT_STATE shared by all lock devices.
        return device != null && WWZLBLELockDevice.TRANSMIT_STATE.equals("ok");
    }

    /**
     * 开启蓝牙，在后台启
     * 动蓝牙，不会有提示
     */
    public void openBluetoothByHidden() {
        // Returns before the radio has changed state. Success shows up later as a STATE_ON
        // broadcast, which the receiver turns into bluetoothOpen on every BlueListener.
        if (mBluetoothAdapter != null) mBluetoothAdapter.enable();
    }

    /**
     * 开启蓝牙，在activity启
     * 动蓝牙，会弹出提示
     */
    public void openBluetoothByShow() {
        // Unlike openBluetoothByHidden, this shows the system prompt. The request code passed here
        // is 10001, while isOpen passes 291, so an Activity can tell the two results apart.
        if (mBluetoothAdapter != null) {
            Activity mActivity = (Activity) con;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mActivity.startActivityForResult(intent, 10001);
        }
    }

    /**
     * Must be called before scanning, connecting or stop, because those depend on the Context,
     * Handler, adapter and receiver set up here.
     */
    public void init(Context context) {
        Log.i(TAG, "初始化蓝牙连接SDK");
        con = context;
        // A Handler built this way binds to the Looper of the calling thread, so init must run on
        // a thread that has a Looper. stop later posts finished callbacks to that thread.
        handler = new Handler();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while the radio is off, so scanner may start out
        // null. scanDevice and the STATE_ON branch fetch it again.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        WWZLBLEManager.getInstance().init(con);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        // mReceiverTag stops a second init from registering the receiver twice. display clears the
        // flag, so init after display registers it again.
        if (!mReceiverTag) {
            Log.e(TAG, "注册蓝牙广播");
            con.registerReceiver(receiver, filter);
            mReceiverTag = true;
        }
        Log.i(TAG, "默认连接超时时间" + DEFAULT_CONNECT_TIMEOUT + "s,默认超时时间" + DEFAULT_COMMON_TIMEOUT + "s,最大读取超时时间" + BIG_DEFAULT_COMMON_TIMEOUT + "s");

    }

    /**
     * All timeouts are in seconds, as the log line in init and the setters' log text show.
     */
    private static final int DEFAULT_COMMON_TIMEOUT = 5;
    private static final int BIG_DEFAULT_COMMON_TIMEOUT = 600;
    /**
     * These two are static and not final, so the setters change them for every later call on the
     * singleton.
     */
    private static int DEFAULT_CONNECT_TIMEOUT = 5;
    private static int DEFAULT_SCAN_TIMEOUT = 5;

    /**
     * Read when a connect overload without an explicit timeout is called. Requests already in
     * connectQueue keep the value they were created with.
     */
    public void setConnectTimeOut(int time) {
        WBleLog.writelog("设置连接超时时间" + time + "秒");
        DEFAULT_CONNECT_TIMEOUT = time;
    }

    /**
     * Used only by the MAC-based connect, as the library's search limit. scan has no timeout and
     * runs until stop is called or the radio turns off.
     */
    public void setScanTimeOut(int time) {
        WBleLog.writelog("设置扫描超时时间" + time + "秒");
        DEFAULT_SCAN_TIMEOUT = time;
    }

    /**
     * 设备是否正在进行连接
     * 蓝牙连接是异步回调
     * true 为连接中
     * false 为连接空闲
     */
    private boolean isDeviceConnecting = false;

    /**
     * A single flag shared by all requests. Each connect sets it to true, and any finished request
     * or MAC search error sets it to false, even while other requests still wait in the queue.
     */
    public boolean isConnecting() {
        return isDeviceConnecting;
    }

    /**
     * 蓝牙广播
     * 是否注册
     */
    private boolean mReceiverTag = false;

    /**
     * Only checks permissions and requests none. All five permissions must be granted; if any one
     * is missing, the answer is false.
     */
    public boolean checkBLEPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION);
        int bluetoothPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.BLUETOOTH);
        int bluetoothAdminPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.BLUETOOTH_ADMIN);

        int writeStoragePermission = ContextCompat.checkSelfPermission(con, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(con, Manifest.permission.READ_EXTERNAL_STORAGE);
        return locationPermission == PackageManager.PERMISSION_GRANTED
                && bluetoothPermission == PackageManager.PERMISSION_GRANTED
                && bluetoothAdminPermission == PackageManager.PERMISSION_GRANTED
                && writeStoragePermission == PackageManager.PERMISSION_GRANTED
                && readStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for each missing permission in a separate call, all with request code 1, so up to three
     * prompts can follow one another. con must be an Activity.
     */
    private void getPermissions() {
        if (ContextCompat.checkSelfPermission(this.con, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.con, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if (ContextCompat.checkSelfPermission(this.con, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.con, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
        if (ContextCompat.checkSelfPermission(this.con, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) this.con, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void scan() {
        // This early check runs without the lock and only avoids starting a thread. The decisive
        // check is the one inside scanDevice.
        if (isScanning) {
            WBleLog.writelog("正在扫描");
            return;
        }
        WBleLog.writelog("scan 开始蓝牙扫描");
       new Thread(new Runnable() {
            @Override
            public void run() {
                scanDevice();
            }
        }).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private synchronized void scanDevice() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // If the radio is off, the method returns before isScanning is set, so a later scan can
        // try again.
        if (!mBluetoothAdapter.isEnabled()) {
            WBleLog.writelog("蓝牙不可用");
            return;
        }
        // isScanning is set here on the worker thread started by scan, not in scan itself, so two
        // calls to scan made close together are told apart here, under the lock.
        if (isScanning) return;
        isScanning = true;
        ScanSettings settings;
        List<ScanFilter> filters;
        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        //筛选
        filters = new ArrayList<>();
        // scanner is null after the STATE_OFF broadcast, or when init ran with the radio off.
        if (scanner == null) {
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // Results arrive in scanCallback and keep arriving until stop calls stopScan with this
        // same callback object.
        scanner.startScan(filters, settings, scanCallback);
    }

    /**
     * 停止蓝牙扫面
     */
    public void stop() {
        WBleLog.writelog("stop 停止蓝牙搜索");
        // The flag is cleared even when no scan was running, so stop can always be called.
        isScanning = false;
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // stopScan is skipped while the radio is off, because the receiver sets scanner to null on
        // STATE_OFF.
        if (mBluetoothAdapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
        // finished goes to the listeners after every stop, whether or not a scan ran. It is posted
        // to the Handler from init, so with listeners present, stop needs init to have run.
        if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (BlueListener blueListener : blueListenerHashSet) {
                        blueListener.finished();
                    }
                }
            });
        }
    }

    private Handler handler;

    /**
     * API 21 之前
     * 蓝牙扫面
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device,
                             final int rssi,
                             byte[] scanRecord) {
            // This callback is the one used before API 21. Nothing registers it.
            if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                for (BlueListener blueListener : blueListenerHashSet) {
                    blueListener.finding(device, device.getAddress(), device.getName(), rssi);
                }
            }
        }
    };


    /**
     * 通知设备列表监听设备断开
     */
    private void callbackShoesDisconnect(String mac) {
        // Uses the WWZL_LOCK device type as the supplier value reported to the listeners.
        callbackShoesDisconnect(mac, DeviceTypeSDK.WWZL_LOCK.getDeviceType());
    }


    private void callbackShoesDisconnect(String mac, int supplier) {

        // If a listener adds or removes a DeviceListListener during the loop, the iterator throws.
        // The catch then ends the loop, so the remaining listeners are not told, and only the
        // message is printed.
        try {
            if (deviceListListenerHashSet.size() > 0) {
                Iterator<DeviceListListener> iterator = deviceListListenerHashSet.iterator();
                while (iterator.hasNext()) {
                    DeviceListListener deviceListListener = iterator.next();
                    deviceListListener.onShoesDisConnect(mac, supplier);
                }
            }
        } catch (ConcurrentModificationException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * 蓝牙扫描回调，只上报名称为 ZXKBLE 的设备
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback = new ScanCallback() {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Runs for every advertisement, because the scan has no filters.
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            String address = device.getAddress();
            String name = device.getName();
            // An exact, case-sensitive match. Devices that advertise no name give null and are
            // dropped.
            if (name != null && name.equals("ZXKBLE")) {
                if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                    for (BlueListener blueListener : blueListenerHashSet) {
                        blueListener.finding(device, address, name, rssi);
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A failed scan is only logged. isScanning stays true, so scan keeps returning early
            // until stop runs or the radio turns off.
            WBleLog.writelog("onScanResult  errorCode " + errorCode);
        }
    };

    /**
     * 蓝牙广播
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // mac is filled only in the ACL disconnect branch.
            String mac = "";
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives BluetoothAdapter.ERROR, which matches no case and is
                // ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "手机蓝牙关闭");
                        // Setting scanner to null makes scanDevice and the STATE_ON branch fetch a
                        // fresh scanner once the radio is back on.
                        scanner = null;
                        isScanning = false;
                        if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                            for (BlueListener blueListener : blueListenerHashSet) {
                                blueListener.bluetoothClose();
                            }
                        }
                        // Every device is forgotten at once. Listeners get bluetoothClose here,
                        // not bluetoothDisConnect for each device.
                        wlMap.clear();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // The adapter field may still be null here if init never ran, since only
                        // init and the scan paths set it.
                        if (mBluetoothAdapter.isEnabled()) {
                            scanner = mBluetoothAdapter.getBluetoothLeScanner();
                        }
                        Log.i(TAG, "手机蓝牙开启");
                        if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                            for (BlueListener blueListener : blueListenerHashSet) {
                                blueListener.bluetoothOpen();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "手机蓝牙正在关闭");
                        break;
                }
            }
            // Reported for every device the system links to, not just lock devices, and wlMap is
            // not changed.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                WBleLog.writelog("系统检测到 " + device.getAddress() + "  " + device.getName() + " 蓝牙连接成功");
                if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                    for (BlueListener blueListener : blueListenerHashSet) {
                        blueListener.bluetoothConnected(device, device.getAddress(), device.getName());
                    }
                }
            }
            // bluetoothDisConnect reaches listeners only when the address is a wlMap key. Other
            // devices are only logged. The address uses the system's format, so it matches only
            // when callers used that same form as the key.
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mac = device.getAddress();
                WBleLog.writelog("系统检测到 " + mac + " 设备断开");
                //移除设备
                if (wlMap.containsKey(mac)) {
                    wlMap.remove(mac);
                    WBleLog.writelog("从wlMap移除" + mac);
                    if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
                        for (BlueListener blueListener : blueListenerHashSet) {
                            blueListener.bluetoothDisConnect(device, device.getAddress(), device.getName());
                        }
                    }
                }
            }
        }
    };

    /**
     * finding comes from scanCallback, finished from stop, and connected/disconnect from the ACL
     * broadcasts. Close and open come from adapter state changes, and bluetoothConnectFail comes
     * from sendConnectFail.
     */
    public interface BlueListener {

        void finding(BluetoothDevice device, String blueMac, String blueName, int rssi);

        void finished();

        //连接成功
        void bluetoothConnected(BluetoothDevice device, String blueMac, String blueName);

        //连接断开
        void bluetoothDisConnect(BluetoothDevice device, String blueMac, String blueName);

        //蓝牙关闭
        void bluetoothClose();

        //蓝牙开启
        void bluetoothOpen();

        void bluetoothConnectFail(String mac);
    }

    /**
     * 判断设备是否已经连接
     */
    public boolean isDeviceConnected(String mac) {
        return wlMap.containsKey(mac);
    }

    /**
     * Maps a MAC to a connected device. Keys are the mac strings passed to connect, so every other
     * call must use the same string, with the same letter case, to find the device.
     */
    private Map<String, WLDevice> wlMap = new HashMap<>();

    /**
     * 根据设备MAC地址创建设备
     *
     * @param mac      设备mac地址 此处为写的设备mac
     * @param listener 连接设备的监听
     */
    public void connect(String mac, final int deviceType, final OnDeviceConnectionListener listener) {
       // Passes the connect timeout as it stands at the moment of this call.
       connect(mac, deviceType, DEFAULT_CONNECT_TIMEOUT, listener);
    }

    public void connect(String mac, final int deviceType, int connectTimeOut, final OnDeviceConnectionListener listener) {
        {
            // Set before the search starts, so isConnecting is already true while the library
            // looks for the device.
            isDeviceConnecting = true;
            WBleLog.writelog("connect sdk " + mac + " " + deviceType);

            // The library searches for the MAC within DEFAULT_SCAN_TIMEOUT seconds, and each found
            // result comes back through onScanning.
            WWZLBLEManager.getInstance().instance(mac, DEFAULT_SCAN_TIMEOUT, new WLDeviceManagerScanCallback() {
                @Override
                public void onScanning(WLDeviceScanResult result) {
                    // Each result is wrapped in a new lock device object, and that object is the
                    // one later stored in wlMap.
                    WLDevice device = new WWZLBLELockDevice(result.getBluetoothDevice());
                    listener.onScanSuccess(device);
                    WBleLog.writelog("设备连接 " + "扫描成功 自研MAC开始连接  " + mac + " name " + result.getName());
                    // The request goes into the queue rather than connecting directly, so only one
                    // connection attempt runs at a time.
                    addConnectQueue(device, mac, connectTimeOut, new MyConnectListener(listener, mac, deviceType, result.getRssi(), System.currentTimeMillis()));
                }

                @Override
                public void onStop() {
                    WBleLog.writelog("设备连接 扫描 onStop " + mac);
                    listener.onStop();
                }

                @Override
                public void onError(WLDeviceCallbackException e) {
                    WBleLog.writelog("扫描失败 " + mac + " " + e.getMessage());
                    // A search error ends this request before it is queued, so the queue is not
                    // advanced here.
                    isDeviceConnecting = false;
                    listener.onScanError(e);
                    // An IS_DISCONNECTED code drops any stale entry, so isConnected turns false.
                    if (e.getCode() == ErrorCodeUtil.IS_DISCONNECTED) {
                      wlMap.remove(mac);
                    }
                    // BlueListeners are told as well as the caller's listener, which has already
                    // had onScanError.
                    sendConnectFail(mac);
                }
            });
        }
    }

    public void connect(BluetoothDevice bluetoothDevice, String mac, final int deviceType, String name, int rssi, final OnDeviceConnectionListener listener) {
       connect(bluetoothDevice, mac, deviceType, DEFAULT_CONNECT_TIMEOUT, name, rssi, listener);
    }


    /**
     * Skips the MAC search and hands the known BluetoothDevice and rssi straight to the library.
     */
    public void connect(BluetoothDevice bluetoothDevice, String mac, final int deviceType, int connectTimeOut, String name, int rssi, final OnDeviceConnectionListener listener) {
            isDeviceConnecting = true;
            WBleLog.writelog("connect2 sdk " + mac + " " + deviceType);
            WWZLBLEManager.getInstance().instance(bluetoothDevice, rssi, new WLDeviceManagerScanCallback() {
                @Override
                public void onScanning(WLDeviceScanResult result) {
                    WLDevice device = new WWZLBLELockDevice(result.getBluetoothDevice());
                    listener.onScanSuccess(device);
                    WBleLog.writelog("设备连接 " + "扫描成功 自研对象开始连接  " + mac);
                    // Passes the caller's rssi, not the result's, to MyConnectListener.
                    addConnectQueue(device, mac, connectTimeOut, new MyConnectListener(listener, mac, deviceType, rssi, System.currentTimeMillis()));
                }
                @Override
                public void onStop() {
                }
                @Override
                public void onError(WLDeviceCallbackException e) {
                }
            });
        }


    /**
     * 队列的目的是依次连接设备
     */
    private Queue<ConnectRequest> connectQueue = new PriorityBlockingQueue<>();
    /**
     * Only ever incremented, always under the connectQueue lock, so each request gets a distinct
     * and rising number.
     */
    private int connectRequestOrder;

    /**
     * 添加
     */
    private void addConnectQueue(WLDevice device, String mac, int connectTimeOut, final MyConnectListener listener) {
        // The lock makes checking for an empty queue, adding and starting a request one step with
        // respect to pollConnectQueue.
        synchronized (connectQueue) {
            boolean isEmpty = connectQueue.isEmpty();
            // The priority is a count that rises with each request, and the priority queue orders
            // by it, so a new request sorts after every waiting one and after the one connecting:
            // first-in, first-out.
            connectQueue.add(ConnectRequest.newConnectRequest(device, mac, connectTimeOut, listener, ++connectRequestOrder));
            WBleLog.writelog("addConnectQueue " + mac);
            // Example: A is added to an empty queue and connects. B is added while A is pending
            // and waits. When A's callback calls pollConnectQueue, A is removed and B starts.
            if (isEmpty) { //如果队列为空 则开始连接
                ConnectRequest connectRequest = connectQueue.peek();
                MyConnectListener myConnectListener = connectRequest.getListener();
                myConnectListener.setStartConnectTime();
                WBleLog.writelog("设备开始连接  " + mac);
                // The connection attempt starts while the queue lock is held, and the result
                // arrives later in MyConnectListener.
                connectRequest.getWlDevice().connect(connectRequest.getConnectTimeOut(), myConnectListener);
            }

        }
    }

    /**
     * 移除
     */
    private void pollConnectQueue() {
        synchronized (connectQueue) {
            // Removes the head, which is the request whose callback called this method.
            connectQueue.poll();
            ConnectRequest connectRequest = connectQueue.peek();
            // When the queue is now empty, nothing starts, and the next addConnectQueue finds it
            // empty and connects at once.
            if (connectRequest != null) {
                WBleLog.writelog("pollConnectQueue " + connectRequest.getMac());

                MyConnectListener myConnectListener = connectRequest.getListener();
                // The start time is reset when the request actually begins, so time spent waiting
                // in the queue is not counted.
                myConnectListener.setStartConnectTime();
                WBleLog.writelog("设备开始连接  " + connectRequest.getMac());
                connectRequest.getWlDevice().connect(connectRequest.getConnectTimeOut(), myConnectListener);

            }

        }
    }

    /**
     * Holds one pending connection: the device, the key MAC, the timeout in seconds, the listener
     * wrapper and the position in the queue. Ordering uses priority alone.
     */
    private static final class ConnectRequest implements Comparable<ConnectRequest> {

        private WLDevice wlDevice;
        private String mac;
        private int connectTimeOut;
        private MyConnectListener listener;
        private int priority;

        private ConnectRequest(WLDevice wlDevice, String mac, int connectTimeOut, MyConnectListener listener, int priority) {
            this.wlDevice = wlDevice;
            this.mac = mac;
            this.connectTimeOut = connectTimeOut;
            this.listener = listener;
            this.priority = priority;
        }

        private static ConnectRequest newConnectRequest(WLDevice wlDevice, String mac, int connectTimeOut, MyConnectListener listener, int priority) {
            return new ConnectRequest(wlDevice, mac, connectTimeOut, listener, priority);
        }

        public int getConnectTimeOut() {
            return connectTimeOut;
        }

        public WLDevice getWlDevice() {
            return wlDevice;
        }

        public void setWlDevice(WLDevice wlDevice) {
            this.wlDevice = wlDevice;
        }

        public String getMac() {
            // Returns an empty string for a null mac, so log lines never print null.
            return mac == null ? "" : mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public MyConnectListener getListener() {
            return listener;
        }

        public void setListener(MyConnectListener listener) {
            this.listener = listener;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(ConnectRequest o) {
            // This subtracts the two priorities. Priorities count requests and stay non-negative,
            // so the subtraction cannot overflow.
            return this.getPriority() - o.getPriority();
        }
    }

    /*** 断开连接 ***/
    public void disconnect(final String mac, final int deviceSupplier, final OnDeviceDisConnectListener listener) {
        // Removal from wlMap happens only in the callbacks. A failure other than IS_DISCONNECTED
        // keeps the entry, and isConnected stays true.
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            device.disconnect(new WLDeviceDisconnectCallback() {
                @Override
                public void onSucceed(WLDevice device) {
                    // The caller's listener runs before the entry is removed, so inside onSucceed,
                    // isConnected(mac) still answers true.
                    listener.onSucceed(deviceSupplier, true);
                    wlMap.remove(mac);
                    saveFunctionCallLog(mac, "disconnect", 1, "true", "");
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {
                    listener.onError(deviceSupplier, e.getCode(), e.getMessage());

                    if(e.getCode() == ErrorCodeUtil.IS_DISCONNECTED){
                        wlMap.remove(mac);
                    }
                    saveFunctionCallLog(mac, "disconnect", 0, "", e.getMessage());
                }
            });
            return;
        }
        // For an unknown MAC the error is reported synchronously, before this method returns, and
        // the attempt is logged to file.
        listener.onError(deviceSupplier, ErrorCodeUtil.DEVICE_NOT_EXISTS, ErrorCodeUtil.getErrorMessage(ErrorCodeUtil.DEVICE_NOT_EXISTS));
        saveFunctionCallLog(mac, "disconnect", 0, "", "DEVICE_NOT_EXISTS");
    }

    /**
     * Same flow as the listener form, with the outcome only written to the function log.
     */
    public void disconnect(final String mac, final int deviceSupplier) {
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            device.disconnect(new WLDeviceDisconnectCallback() {
                @Override
                public void onSucceed(WLDevice device) {
                    wlMap.remove(mac);
                    saveFunctionCallLog(mac, "disconnect", 1, "true", "");
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {

                    if(e.getCode() == ErrorCodeUtil.IS_DISCONNECTED){
                        wlMap.remove(mac);
                    }
                    saveFunctionCallLog(mac, "disconnect", 0, "", e.getMessage());
                }
            });
            return;
        }
        saveFunctionCallLog(mac, "disconnect", 0, "", "DEVICE_NOT_EXISTS");
    }

    /**
     * An unknown MAC is only logged, as in the other overloads.
     */
    public void disconnect(final String mac) {
        // A single get takes the place of containsKey followed by get. The result is the same
        // unless the map holds a null value.
        WLDevice device = wlMap.get(mac);
        if (device == null) {
            saveFunctionCallLog(mac, "disconnect", 0, "", "DEVICE_NOT_EXISTS");
            return;
        }
        device.disconnect(new WLDeviceDisconnectCallback() {
            @Override
            public void onSucceed(WLDevice device) {
                wlMap.remove(mac);
                saveFunctionCallLog(mac, "disconnect", 1, "true", "");
            }

            @Override
            public void onError(WLDevice device, WLDeviceCallbackException e) {

                if(e.getCode() == ErrorCodeUtil.IS_DISCONNECTED){
                    wlMap.remove(mac);
                }
                saveFunctionCallLog(mac, "disconnect", 0, "", e.getMessage());
            }
        });
    }

    /* 断开所有连接 并重置所有状态*/
    public void disconnectAllDeviceAndResetState() {
        WBleLog.writelog("断开所有设备并重置所有状态(连接状态和信号状态)");
        // Only devices in wlMap are disconnected. Requests still waiting in connectQueue are not
        // touched, and isScanning is left as it is.
        if (wlMap.size() > 0) {
            Iterator<Map.Entry<String, WLDevice>> it = wlMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, WLDevice> entry = it.next();
                String key = entry.getKey();
                disconnect(key);
            }
        }
    }

    /*** 发送请求通信 ***/
    public void requestTransmit(final String mac, final int deviceSupplier, final OnDeviceRequestTransmitListener listener) {
        // Results go to the listener only. No function log is written on either success or error.
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            // The command timeout is always DEFAULT_COMMON_TIMEOUT, whatever the caller wants.
            device.command(WWZLBLELockDevice.WL_CMD_REQUEST_TRANSMIT, new WLDeviceRequestTransmitCommandParams(), DEFAULT_COMMON_TIMEOUT, new WLDeviceCommandCallback<WLDeviceRequestTransmitCommandResult>() {
                @Override
                public void onSuccess(WLDevice device, WLDeviceRequestTransmitCommandResult result) {
                    listener.onSucceed(deviceSupplier, result.getState());
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {
                    listener.onError(deviceSupplier, e.getCode(), e.getMessage());
                }
            });
            return;
        }
        // An unknown MAC is reported synchronously and logged to file.
        listener.onError(deviceSupplier, ErrorCodeUtil.DEVICE_NOT_EXISTS, ErrorCodeUtil.getErrorMessage(ErrorCodeUtil.DEVICE_NOT_EXISTS));
        saveFunctionCallLog(mac, "requestTransmit", 0, "", "DEVICE_NOT_EXISTS");
    }

    public void requestTransmit(final String mac) {
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            // With no listener, both outcomes are only logged under the tag hh.
            device.command(WWZLBLELockDevice.WL_CMD_REQUEST_TRANSMIT, new WLDeviceRequestTransmitCommandParams(), DEFAULT_COMMON_TIMEOUT, new WLDeviceCommandCallback<WLDeviceRequestTransmitCommandResult>() {
                @Override
                public void onSuccess(WLDevice device, WLDeviceRequestTransmitCommandResult result) {
                    WLogger.d("hh", "请求通信成功回调 " + result.getState());
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {
                    WLogger.d("hh", "请求通信失败回调 " + e.getMessage());
                }
            });
            return;
        }
        saveFunctionCallLog(mac, "requestTransmit", 0, "", "DEVICE_NOT_EXISTS");
    }


    /*** 开启锁***/
    public void openLock(final String mac, final int deviceSupplier, String manufacturerId,
                         String password, int timeout, final OnDeviceOpenLockListener listener) {
        // Uses the caller's timeout in seconds. manufacturerId and password go into the command
        // parameters.
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            WLDeviceOpenLockCommandParams wlDeviceOpenLockCommandParams =
                    new WLDeviceOpenLockCommandParams(manufacturerId, password);
            device.command(WWZLBLELockDevice.WL_CMD_OPEN_LOCK, wlDeviceOpenLockCommandParams, timeout, new WLDeviceCommandCallback<WLDeviceOpenLockCommandResult>() {
                @Override
                public void onSuccess(WLDevice device, WLDeviceOpenLockCommandResult result) {
                    listener.onSucceed(deviceSupplier, result.getOpenResult());
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {
                    listener.onError(deviceSupplier, e.getCode(), e.getMessage());

                    // Drops the device after IS_DISCONNECTED, so later commands get
                    // DEVICE_NOT_EXISTS until connect runs again.
                    if(e.getCode() == ErrorCodeUtil.IS_DISCONNECTED){
                        wlMap.remove(mac);
                    }
                }
            });
            return;
        }
        listener.onError(deviceSupplier, ErrorCodeUtil.DEVICE_NOT_EXISTS, ErrorCodeUtil.getErrorMessage(ErrorCodeUtil.DEVICE_NOT_EXISTS));
        saveFunctionCallLog(mac, "openLock", 0, "", "DEVICE_NOT_EXISTS");
    }


    /*** 开启锁***/
    public void openLockCheck(final String mac, final int deviceSupplier, String manufacturerId,
                              String password, int timeout, final OnDeviceOpenLockListener listener) {
        if (wlMap.containsKey(mac)) {
            WLDevice device = wlMap.get(mac);
            WLDeviceOpenLockCommandParams wlDeviceOpenLockCommandParams =
                    new WLDeviceOpenLockCommandParams(manufacturerId, password);
            // Differs from openLock in two ways: it always uses DEFAULT_COMMON_TIMEOUT, and it
            // keeps the wlMap entry after an IS_DISCONNECTED error.
            device.command(WWZLBLELockDevice.WL_CMD_OPEN_LOCK, wlDeviceOpenLockCommandParams, DEFAULT_COMMON_TIMEOUT, new WLDeviceCommandCallback<WLDeviceOpenLockCommandResult>() {
                @Override
                public void onSuccess(WLDevice device, WLDeviceOpenLockCommandResult result) {
                    listener.onSucceed(deviceSupplier, result.getOpenResult());
                }

                @Override
                public void onError(WLDevice device, WLDeviceCallbackException e) {
                    listener.onError(deviceSupplier, e.getCode(), e.getMessage());
                }
            });
            return;
        }
        listener.onError(deviceSupplier, ErrorCodeUtil.DEVICE_NOT_EXISTS, ErrorCodeUtil.getErrorMessage(ErrorCodeUtil.DEVICE_NOT_EXISTS));
        saveFunctionCallLog(mac, "openLockCheck", 0, "", "DEVICE_NOT_EXISTS");
    }

    /**
     * 移除设备
     */
    public void removeDevice(String mac) {
        // Only forgets the device. No disconnect is sent over the link, and a later ACL disconnect
        // broadcast for this MAC is only logged.
        wlMap.remove(mac);
    }

    /**
     * 移除所有设备
     */
    public void removeAllDevice() {
        wlMap.clear();
    }

    /**
     * @param bleMac        设备mac
     * @param functionName  函数名称
     * @param type          是否成功 1 成功 0 失败
     */
    public void saveFunctionCallLog(String bleMac, String functionName, int type, String state, String msg) {
        // Example: a disconnect of an unknown MAC records isSuccess 0, an empty successMsg and
        // errorMsg DEVICE_NOT_EXISTS, with callTime formatted from the current clock.
        JSONObject jo = new JSONObject();
        jo.put("mac", bleMac);
        jo.put("functionName", functionName);
        jo.put("isSuccess", type);
        jo.put("successMsg", state);
        jo.put("errorMsg", msg);
        jo.put("callTime", CommonBLEFunc.long2yyhh(System.currentTimeMillis()));
        // A comma follows the JSON text of each record.
        String content = jo.toJSONString() + ",";
        // The target file name is derived from the MAC and a formatted current time, so the
        // records for each MAC go to files named after it.
        String fileFullName = SDKFileUtils.createFunctionLogFileName(bleMac, CommonBLEFunc.long2yy(System.currentTimeMillis()));
        SDKFileUtils.saveFunctionDataLog(content, fileFullName);
    }


    /**
     * 卸载蓝牙广播监听
     */
    public void display() {
        // Unregisters the library's receiver and this class's receiver, and radio or link
        // broadcasts stop until init runs again. con must still be the Context that registered
        // them.
        WBleLog.writelog("卸载蓝牙广播监听");
        WWZLBLEManager.getInstance().displayReceiver();
        if (mReceiverTag) {
            if (receiver != null) {
                con.unregisterReceiver(receiver);
                mReceiverTag = false;
            }
        }
    }

    /**
     * A HashSet, so adding the same listener twice keeps it once, and listeners are called in no
     * fixed order.
     */
    private Set<BlueListener> blueListenerHashSet = new HashSet<BlueListener>();


    /**
     * 添加蓝牙监听
     *
     * @param deviceListListener 蓝牙监听
     */
    public void addBlueListener(BlueListener deviceListListener) {
        blueListenerHashSet.add(deviceListListener);
        WBleLog.writelog("添加之后当前蓝牙监听数量 " + blueListenerHashSet.size());
    }

    /**
     * 移除蓝牙监听
     *
     * @param deviceListListener 蓝牙监听
     */
    public void removeBlueListener(BlueListener deviceListListener) {
        blueListenerHashSet.remove(deviceListListener);
        WBleLog.writelog("移除之后当前蓝牙监听数量 " + blueListenerHashSet.size());
    }

    /**
     * 蓝牙连接失败
     *
     * @param mac mac地址
     */
    private void sendConnectFail(String mac) {
        // Called from MyConnectListener.onError and from the MAC search's onError.
        if (blueListenerHashSet != null && blueListenerHashSet.size() > 0) {
            for (BlueListener blueListener : blueListenerHashSet) {
                blueListener.bluetoothConnectFail(mac);
            }
        }
    }

    /**
     * Of these methods, only onShoesDisConnect is called in this class, and only through
     * callbackShoesDisconnect.
     */
    public interface DeviceListListener {
        /**
         * 设备连接
         *
         * @param mac 设备mac
         */
        void onShoesConnectSuccess(String mac, String name, int deviceSupplier);

        /**
         * 设备断开连接
         *
         * @param mac 设备mac
         */
        void onShoesDisConnect(String mac, int deviceSupplier);


        /**
         * 获取绑定设备数量
         *
         * @param num 数量
         */
        void getMyDeviceCount(int num);

        /**
         * 获取绑定设备Mac地址
         *
         * @param mac Mac地址
         */
        void getBindDeviceMac(String mac);


    }

    private Set<DeviceListListener> deviceListListenerHashSet = new HashSet<DeviceListListener>();

    /**
     * 添加设备列表监听
     *
     * @param deviceListListener 设备列表监听
     */
    public void addDeviceListListener(DeviceListListener deviceListListener) {
        WBleLog.writelog("addDeviceListListener");
        deviceListListenerHashSet.add(deviceListListener);
        WBleLog.writelog("添加之后当前设备列表监听数量 " + deviceListListenerHashSet.size());
    }

    /**
     * 移除设备列表监听
     *
     * @param deviceListListener 设备列表监听
     */
    public void removeDeviceListListener(DeviceListListener deviceListListener) {
        WBleLog.writelog("removeDeviceListListener");
        deviceListListenerHashSet.remove(deviceListListener);
        WBleLog.writelog("移除之后当前设备列表监听数量 " + deviceListListenerHashSet.size());
    }

    public interface DeviceUploadDataListener {
        void onDeviceInsertOrUpdateLocalDataCallback(String data);
    }

    /**
     * Wraps the caller's connection listener for a queued request. Its result callbacks update
     * wlMap and isDeviceConnecting, pass the result on, and then advance the queue. The scan
     * callbacks do nothing, because the search has already finished by the time the request is
     * queued.
     */
    private class MyConnectListener implements OnDeviceConnectionListener {
        OnDeviceConnectionListener listener;
        String mac;
        int deviceSupplier;
        Boolean isFirstTimeConnect = null;
        int rssi;
        long startConnectTime;

        MyConnectListener(OnDeviceConnectionListener listener, String mac, int deviceSupplier, int rssi, long startConnectTime) {
            this.listener = listener;
            this.mac = mac;
            this.deviceSupplier = deviceSupplier;
            this.rssi = rssi;
            this.startConnectTime = startConnectTime;
        }

        /**
         * Called when the request reaches the head of the queue, replacing the time set when the
         * request was created.
         */
        void setStartConnectTime() {
            this.startConnectTime = System.currentTimeMillis();
        }

        @Override
        public void onScanError(WLDeviceCallbackException e) {
        }

        @Override
        public void onScanSuccess(WLDevice wlDevice) {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onSucceed(WLDevice wlDevice, WLDeviceConnectResult result) {
            isDeviceConnecting = false;
            // The device is stored before the caller hears of success, so isConnected and commands
            // work inside the caller's onSucceed.
            wlMap.put(mac, wlDevice);
            listener.onSucceed(wlDevice, result);
            // The next queued request starts only after the caller's onSucceed returns.
            pollConnectQueue();
        }

        @Override
        public void onError(WLDevice wlDevice, WLDeviceCallbackException e) {
            isDeviceConnecting = false;
            // BlueListeners get bluetoothConnectFail before the caller's listener gets onError.
            sendConnectFail(mac);
            listener.onError(wlDevice, e);
            if(e.getCode() == ErrorCodeUtil.IS_DISCONNECTED){
                wlMap.remove(mac);

            }
            // The queue advances on failure too, so one failed device does not block the requests
            // queued behind it.
            pollConnectQueue();
        }

    }
}
