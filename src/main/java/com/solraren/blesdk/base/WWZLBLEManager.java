/*
 * Wraps the Android Bluetooth adapter in one shared object that scans for BLE devices and passes
 * on adapter and link events. init must run first: it stores the context, gets the adapter and its
 * LE scanner, and registers a broadcast receiver. That receiver forwards adapter on/off and ACL
 * connect/disconnect events to a BlueListener, and a finished discovery to the scan callback's
 * onStop. scan keeps one callback, sets an optional timeout timer and starts an unfiltered
 * low-latency scan on a new thread. Results flow through scanCallback to that callback until stop
 * clears it. The address-based instance methods search for one device with a separate legacy LE
 * scan and a timer of their own. The shared isScanning flag blocks a second scan and decides
 * whether the timer or STATE_OFF calls stop.
 */
package com.solraren.blesdk.base;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceManagerScanCallback;
import com.solraren.blesdk.base.utils.WLog;
import com.solraren.blesdk.base.utils.WLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WWZLBLEManager implements WLDeviceManager {

    /**
     * The receiver calls these methods. The connect and disconnect methods get the device together
     * with the address and name read from it.
     */
    public interface BlueListener {
        void bluetoothOpen();

        void bluetoothClose();

        void bluetoothConnected(BluetoothDevice device, String address,String name);

        void bluetoothDisConnect(BluetoothDevice device, String address,String name);
    }

    /**
     * The object is created when the class loads, so getInstance never returns null. Every caller
     * shares the same context, listener, callback and timer.
     */
    private static WWZLBLEManager instance = new WWZLBLEManager();

    public static WWZLBLEManager getInstance() {
        return instance;
    }

    private String TAG = "WWZLBLEManager";

    private boolean debugLog = false;

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    /***内部变量**/

    private Context con;
    private BlueListener blueListener;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;


    private Timer timer;
    private WLDeviceManagerScanCallback wlDeviceManagerScanCallback;

    /**
     * Records whether the receiver is registered. Repeated init calls register it only once, and
     * displayReceiver unregisters it only while it is registered.
     */
    private boolean mReceiverTag = false;

    /**
     * Set only by startBluetoothScan. It is cleared by stop, by a finished discovery while a
     * callback is set, and by STATE_OFF. The timeout timer reads it on the timer's own thread.
     */
    private boolean isScanning;

    @Override
    public void init(Context context) {

        con = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off. The STATE_ON branch of the
        // receiver fetches the scanner again.
        scanner = mBluetoothAdapter.getBluetoothLeScanner();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);  //广播动作：搜索结束
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);       //广播动作：蓝牙状态
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);        //广播动作：蓝牙连接状态
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);     //广播动作：蓝牙连接状态

        if (!mReceiverTag) {
            con.registerReceiver(receiver, filter);
            mReceiverTag = true;
            WLog.d(TAG, "startDiscovery: 注册蓝牙广播");
        }
    }

    public Context getContext() {
        return con;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }


    /**
     * Returns true only when the adapter is already enabled. If it is off, the system enable
     * dialog starts with request code 0x123 and the method returns false. The user's answer goes
     * to the Activity's onActivityResult, not to this method. The context given to init must be an
     * Activity because of the cast.
     */
    public boolean isOpen() {
        boolean chk = false;
        Activity mActivty = (Activity) con;
        if (mBluetoothAdapter == null) {
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivty.startActivityForResult(intent, 0x123);
            } else {
                mBluetoothAdapter.enable();
                chk = true;
            }
        }
        return chk;
    }

    /**
     * True only if all five permissions are granted: coarse location, BLUETOOTH, BLUETOOTH_ADMIN,
     * read storage and write storage. Any one missing gives false.
     */
    public boolean checkBLEPermission(){

        int locationPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION);
        int bluetoothPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.BLUETOOTH);
        int bluetoothAdminPermission = ContextCompat.checkSelfPermission(con, Manifest.permission.BLUETOOTH_ADMIN);
        int writeStoragePermission = ContextCompat.checkSelfPermission(con, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(con, Manifest.permission.READ_EXTERNAL_STORAGE);
        return locationPermission == PackageManager.PERMISSION_GRANTED && bluetoothPermission == PackageManager.PERMISSION_GRANTED
                && bluetoothAdminPermission == PackageManager.PERMISSION_GRANTED && writeStoragePermission == PackageManager.PERMISSION_GRANTED
                && readStoragePermission == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Requests location, read storage and write storage in separate calls, each with request code
     * 1, and only the ones not yet granted. The two Bluetooth permissions checked above are not
     * requested here.
     */
    private void getPermissions(){

        //校验是否已具有模糊定位权限
        if (ContextCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) con,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if (ContextCompat.checkSelfPermission(con, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) con,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);

        }

        if (ContextCompat.checkSelfPermission(con, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) con,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }

    }

    public void setBlueListener(BlueListener blueListener) {
        this.blueListener = blueListener;
    }

    //广播接收器
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 搜索结束
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A finished discovery clears isScanning and reports onStop only while a scan
                // callback is set. Without a callback the flag keeps its value.
                if (wlDeviceManagerScanCallback != null) {
                    isScanning = false;
                    wlDeviceManagerScanCallback.onStop();
                }
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default matches no adapter state, so the switch ignores an intent that
                // carries no state.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF://蓝牙已关闭
                        // The LE scanner belongs to the running adapter, so it is dropped here and
                        // fetched again on STATE_ON. Until that happens, a scan or stop would hit
                        // a null scanner. A running scan is stopped first, so its timer ends and
                        // its callback gets onStop.
                        if (isScanning) stop();
                        scanner = null;
                        isScanning = false;
                        if (blueListener != null)
                            blueListener.bluetoothClose();
                        break;
                    case BluetoothAdapter.STATE_ON://蓝牙已打开
                        // The scanner is fetched again only if the adapter reports enabled.
                        // Otherwise it stays null, as STATE_OFF left it.
                        if(mBluetoothAdapter.isEnabled()){
                            scanner = mBluetoothAdapter.getBluetoothLeScanner();
                        }
                        Log.i(TAG, "手机蓝牙开启");

                        if(blueListener != null) blueListener.bluetoothOpen();
                        break;
                }
            }
            //连接
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice  bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The address and name are read from the device only when a listener is set.
                if(blueListener != null)
                    blueListener.bluetoothConnected(bluetoothDevice,bluetoothDevice.getAddress(),bluetoothDevice.getName());
            }

            //断开连接
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice  bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(blueListener != null)
                    blueListener.bluetoothDisConnect(bluetoothDevice,bluetoothDevice.getAddress(),bluetoothDevice.getName());
            }
        }

    };

    /*Android 5.0以后关于手机蓝牙扫描模式：
    扫描模式: 扫描相关的参数，根据site描述，把参数设置为LOW POWER, BALANCE,LOW LATENCY 三档。

    SCAN_MODE_LOW_POWER: Perform Bluetooth LE scan in low power mode. This is the default scan mode as it consumes the least power.
    SCAN_MODE_BALANCED: Perform Bluetooth LE scan in balanced power mode. Scan results are returned at a rate that provides a good trade-off between scan frequency and power consumption.
    SCAN_MODE_LOW_LATENCY: Scan using highest duty cycle. It's recommended to only use this mode when the application is running in the foreground.
    */
    //扫描模式需要API>=21
    private BluetoothLeScanner scanner;
    /**
     * It is synchronized, and isScanning is set before startScan. So when two scan threads race,
     * the second one sees the flag and returns early. While the adapter is off the method does
     * nothing and isScanning stays false.
     */
    private synchronized void startBluetoothScan() {

        if (!mBluetoothAdapter.isEnabled())
            return;

        if (isScanning) {
            WLog.writelog("正在搜索，不在重开");
            return;
        }
        isScanning = true;

        ScanSettings scanSettings =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        //过滤器设置（空列表，不过滤）
        List<ScanFilter> filters = new ArrayList<>();

        // Every result goes to scanCallback, which forwards it to the callback set by the latest
        // scan call.
        scanner.startScan(filters, scanSettings, scanCallback);
    }

    /**
     * Only onScanResult is overridden. Each result becomes a WLDeviceScanResult with the device
     * and its RSSI, and it is forwarded only while a callback is set.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();

            if(wlDeviceManagerScanCallback != null){
                wlDeviceManagerScanCallback.onScanning(new WLDeviceScanResult(device,result.getRssi()));
            }
        }
    };


    @Override
    public void scan(int timeout, WLDeviceManagerScanCallback callback) {
        // The callback is replaced even while a scan is running. In that case startBluetoothScan
        // returns early, and the running scan's results reach the new callback.
        this.wlDeviceManagerScanCallback = callback;

        // The timeout is in seconds, so 10 gives a 10000 ms timer. Zero or a negative value
        // schedules no automatic stop, and the scan runs until stop is called. An earlier scan's
        // timer is cancelled, so it cannot stop this scan.
        if (timer != null) {
            timer.cancel();
        }
        if (timeout > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isScanning) {
                        stop();
                    }
                }
            }, timeout * 1000);
        }
        // The scan starts on a new thread, so scan returns at once and never waits for the first
        // result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startBluetoothScan();
            }
        }).start();
    }

    @Override
    public void stop() {

        // stopScan runs only while the adapter is on. The flag, the timer and the callback are
        // cleared either way.
        if(mBluetoothAdapter.isEnabled()){
            scanner.stopScan(scanCallback);
        }
        isScanning = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (wlDeviceManagerScanCallback != null) {
            // Clearing the callback after onStop means a later discovery-finished broadcast does
            // not report onStop a second time.
            wlDeviceManagerScanCallback.onStop();
            wlDeviceManagerScanCallback = null;
        }
        WLog.writelog("停止蓝牙搜索");
    }

    /**
     * Sends a device already in hand to cb as one scanning result with the given RSSI. No scan
     * starts and onStop is not called.
     */
    @Override
    public void instance(BluetoothDevice device, int rssi, WLDeviceManagerScanCallback cb) {
        if (cb != null) {
            cb.onScanning(new WLDeviceScanResult(device, rssi));
        }
    }

    //实例化设备，默认超时时间30秒
    @Override
    public void instance(String address, WLDeviceManagerScanCallback cb) {

        // The timeout is in seconds. The overload below multiplies it by 1000, so 30 becomes 30000
        // ms.
        instance(address, 30, cb);
    }

    @Override
    public void instance(final String address, final int timeout, final WLDeviceManagerScanCallback cb) {
        WLogger.i("scan", "t", "", "st", "0");
        // Each call gets its own Timer and legacy callback. It never touches isScanning, the
        // shared timer or the callback that scan stores.
        final Timer timer = new Timer();

        final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
            // With this flag the first matching result wins. Later reports of the same address are
            // ignored after the scan has been stopped.
            boolean isStop = false;

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (!isStop) {
                    // The comparison is exact and case-sensitive, so the address must be written
                    // the way the adapter reports it, in uppercase hex pairs such as
                    // AA:BB:CC:DD:EE:FF.
                    if (device.getAddress().equals(address)) {
                        isStop = true;
                        timer.cancel();
                        mBluetoothAdapter.stopLeScan(this);
                        cb.onScanning(new WLDeviceScanResult(device, rssi));
                        cb.onStop();
                        WLogger.i("scan", "t", "", "st", "2");
                    }
                }
            }
        };


        // With timeout 30 the task fires after 30000 ms unless a match cancelled it first. It
        // reports error 701 with the message timeout=30s, stops the LE scan and cancels its own
        // timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //扫描超时，错误码701

                WLogger.e("scan", "t", "", "st", "2", "err", String.valueOf(701));

                cb.onError(new WLDeviceCallbackException(701, "timeout=" + timeout + "s"));
                mBluetoothAdapter.stopLeScan(callback);
                timer.cancel();
            }
        }, timeout * 1000);


        // The timer is armed before the scan starts. The search uses the adapter's legacy
        // startLeScan, not the LE scanner that scan uses.
        mBluetoothAdapter.startLeScan(callback);

    }

    @Override
    public boolean isEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    @Override
    public void enable() {
        // Turns the adapter on without the system dialog. When that succeeds, the receiver later
        // gets STATE_ON, fetches the scanner again and calls bluetoothOpen.
        mBluetoothAdapter.enable();
    }

    @Override
    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Undoes the registration made by init. After this, no adapter or link events reach the
     * listener or the scan callback until init runs again.
     */
    public void displayReceiver() {
        if (mReceiverTag && receiver != null) {
            con.unregisterReceiver(receiver);   //取消注册
            mReceiverTag = false;
        }
    }
}
