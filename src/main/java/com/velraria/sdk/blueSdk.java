/*
 * Connects a WebView page to the Bluetooth layer. The page calls the @JavascriptInterface methods
 * here, and each one forwards to the BluetoothManage singleton. Replies go back as calls to
 * functions on the page's global app object, from two sources: listener objects that the connect,
 * disconnect and open-lock methods create per call, and this object itself once blueAddListener
 * registers it for scan and state events. Every script call is posted through handler so it runs
 * on the thread that built this bridge, and each string argument passes through jsEscape before it
 * is placed inside a single-quoted JavaScript literal. Connection, scan and debug state live in
 * the manager, not here.
 */
package com.velraria.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velraria.sdk.listener.OnDeviceConnectionListener;
import com.velraria.sdk.listener.OnDeviceDisConnectListener;
import com.velraria.sdk.listener.OnDeviceOpenLockListener;
import com.velraria.sdk.utils.WBleLog;
import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.result.WLDeviceConnectResult;

/**
 * Implementing both manager listener interfaces lets scan results, scan end, adapter on/off,
 * connection and insole events arrive as plain method calls, each of which is relayed to the page.
 */
public class blueSdk implements BluetoothManage.BlueListener, BluetoothManage.DeviceListListener {
    /**
     * Handed to the manager in blueInit and used as the sender in sendBluetoothBroadcast.
     */
    private Context context;
    private WebView webView;
    /**
     * Every evaluateJavascript call in this class is wrapped in handler.post, so scripts run on
     * this handler's thread rather than on the thread that delivered the bridge call or manager
     * event.
     */
    private Handler handler;

    public blueSdk(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        // The no-argument Handler binds to the Looper of the calling thread, so the constructor
        // must run on a thread that has one, normally the main thread, or Handler throws.
        handler = new Handler();
    }

    /**
     * 转义后放入 JS 单引号字符串
     */
    private static String jsEscape(String value) {
        // A null value stays null, and string concatenation then writes the four letters null
        // between the quotes, so the page receives 'null' rather than an empty string.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again; for example, the text a'b\c becomes a\'b\\c, which reads back as a'b\c
        // inside '...'.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 初始化
     */
    @JavascriptInterface
    public void blueInit() {
        WBleLog.writelog("blueInit");
        // Passes the bridge's Context to the manager, which needs it before scanning or
        // connecting.
        BluetoothManage.getInstance().init(context);
    }

    /**
     * 添加监听
     */
    @JavascriptInterface
    public void blueAddListener() {
        WBleLog.writelog("blueAddListener");
        // Registers this object so that finding, finished, bluetoothOpen, bluetoothClose and the
        // connection callbacks below start reaching the page; blueRemoveListener undoes the same
        // registration.
        BluetoothManage.getInstance().addBlueListener(this);
    }

    /**
     * 移除监听
     */
    @JavascriptInterface
    public void blueRemoveListener() {
        WBleLog.writelog("blueRemoveListener");
        BluetoothManage.getInstance().removeBlueListener(this);
    }

    /**
     * 是否开启
     */
    @JavascriptInterface
    public boolean blueIsOpen() {
        return BluetoothManage.getInstance().isOpen();
    }

    /**
     * 是否已与该mac蓝牙连接
     */
    @JavascriptInterface
    public boolean blueIsConnected(String mac) {
        return BluetoothManage.getInstance().isConnected(mac);
    }

    /**
     * 手机蓝牙是否开启
     */
    @JavascriptInterface
    public boolean blueIsBluetoothEnable() {
        return BluetoothManage.getInstance().isBluetoothOpen();
    }

    /**
     * 手机打开蓝牙
     */
    @JavascriptInterface
    public void blueOpenBluetooth() {
        BluetoothManage.getInstance().openBluetoothByShow();
    }

    /**
     * 打开调试
     */
    @JavascriptInterface
    public void blueOpenDebug() {
        // Both flags are set together; blueSetDebugLog sets them one at a time.
        BluetoothManage.getInstance().setDebugLog(true, true);
    }

    /**
     * 关闭调试
     */
    @JavascriptInterface
    public void blueCloseDebug() {
        BluetoothManage.getInstance().setDebugLog(false, false);
    }

    /**
     * 设置调试，1 为开启
     */
    @JavascriptInterface
    public void blueSetDebugLog(int bleDebugLog, int sdkDebugLog) {
        // Only the exact value 1 turns a flag on; 0, 2 or -1 leave it off, so (1, 0) enables the
        // first log and disables the second.
        boolean bleDebugLogB = false;
        boolean sdkDebugLogB = false;
        if (bleDebugLog == 1)
            bleDebugLogB = true;
        if (sdkDebugLog == 1)
            sdkDebugLogB = true;
        BluetoothManage.getInstance().setDebugLog(bleDebugLogB, sdkDebugLogB);
    }

    /**
     * 开始扫描设备
     */
    @JavascriptInterface
    public void blueScan() {
        WBleLog.writelog("blueScan");
        BluetoothManage.getInstance().scan();
    }

    /**
     * 停止扫描
     */
    @JavascriptInterface
    public void blueStop() {
        WBleLog.writelog("blueStop");
        BluetoothManage.getInstance().stop();
    }

    /**
     * 移除监听
     */
    @JavascriptInterface
    public void blue_unRegisterListener() {
        WBleLog.writelog("blue_unRegisterListener");
        // The manager call is posted to the handler thread rather than made directly on the thread
        // that delivered the JavaScript call.
        handler.post(() -> {
            BluetoothManage.getInstance().display();
        });
    }

    /**
     * 连接
     */
    @JavascriptInterface
    public void blueConnect(String mac, String type, String timeout) {
        WBleLog.writelog("blueConnect  mac " + mac + "  type  " + type+"  timeout "+timeout);
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric type or
        // timeout before connect is reached, and the page then gets no callback; "10" and "15"
        // become 10 and 15.
        BluetoothManage.getInstance().connect(mac, Integer.parseInt(type), Integer.parseInt(timeout), new OnDeviceConnectionListener() {

            @Override
            public void onStop() {
                WBleLog.writelog("onStop 自研  mac " + mac + "  type  " + type);
                // Each callback echoes the type and mac strings the page passed in, not values
                // read from the device, so the page can match a reply to its own request.
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanStop_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onScanError(WLDeviceCallbackException e) {
                WBleLog.writelog("onScanError 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanError_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onScanSuccess(WLDevice device) {
                WBleLog.writelog("onScanSuccess 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanSucceed_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onSucceed(WLDevice wlDevice, WLDeviceConnectResult result) {
                WBleLog.writelog("blueConnectSuccess 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueConnectSucceed_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onError(WLDevice wlDevice, WLDeviceCallbackException e) {
                // The exception message is only logged; the page receives just the type and mac.
                WBleLog.writelog("blueConnectError 自研  mac " + mac + "  type  " + type + "  error " + e.getMessage());
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueConnectError_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }
        });
    }

    /**
     * 连接，默认类型为10
     */
    @JavascriptInterface
    public void blueConnect(String mac) {
        // A missing mac never reaches the manager and is reported as a scan error with the fixed
        // type '10'; a null mac arrives as 'null' and an empty one as ''.
        if (mac == null || mac.equals("")) {
            WBleLog.writelog("onScanError 自研 mac为空");
            handler.post(() -> {
                webView.evaluateJavascript("javascript:app.blueScanError_callback('10','" + jsEscape(mac) + "')", value -> {
                });
            });
        } else {
            // The default type "10" is parsed back to 10 in the two-argument overload, whose
            // callbacks then echo '10'.
            blueConnect(mac, "10");
        }
    }

    /**
     * 连接
     */
    @JavascriptInterface
    public void blueConnect(String mac, String type) {
        WBleLog.writelog("blueConnect  mac " + mac + "  type  " + type);
        // Differs from the three-argument form only in calling the manager's connect without a
        // timeout; the listener relays the same five events to the same page functions.
        BluetoothManage.getInstance().connect(mac, Integer.parseInt(type), new OnDeviceConnectionListener() {

            @Override
            public void onStop() {
                WBleLog.writelog("onStop 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanStop_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onScanError(WLDeviceCallbackException e) {
                WBleLog.writelog("onScanError 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanError_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onScanSuccess(WLDevice device) {
                WBleLog.writelog("onScanSuccess 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueScanSucceed_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onSucceed(WLDevice wlDevice, WLDeviceConnectResult result) {
                WBleLog.writelog("blueConnectSuccess 自研  mac " + mac + "  type  " + type);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueConnectSucceed_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }

            @Override
            public void onError(WLDevice wlDevice, WLDeviceCallbackException e) {
                WBleLog.writelog("blueConnectError 自研  mac " + mac + "  type  " + type + "  error " + e.getMessage());
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueConnectError_callback('" + jsEscape(type) + "','" + jsEscape(mac) + "')", value -> {
                    });
                });
            }
        });
    }

    @Override
    @JavascriptInterface
    public void finding(BluetoothDevice device, String mac, String name, int rssi) {
        // The rssi value is placed inside quotes, so the page receives a string; a reading of -60
        // arrives as '-60'.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:app.blueScan_callback('" + jsEscape(mac) + "','" + jsEscape(name) + "','" + rssi + "')", value -> {
                });
            }
        });
    }

    @Override
    @JavascriptInterface
    public void finished() {
        // Called when the manager reports that a scan has finished; the page gets
        // blueStop_callback with no arguments.
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueStop_callback()", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void bluetoothClose() {
        WBleLog.writelog("bluetoothClose");
        // Adapter state changes from the manager are forwarded without arguments; bluetoothOpen
        // below mirrors this for the opposite state.
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueClose_callback()", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void bluetoothOpen() {
        WBleLog.writelog("bluetoothOpen");
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueOpen_callback()", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void bluetoothConnected(BluetoothDevice device, String mac, String name) {
        //蓝牙连接成功的回调
        handler.post(() -> {
            // Uses the mac and name supplied by the manager, unlike the blueConnect callbacks,
            // which echo the page's own arguments.
            webView.evaluateJavascript("javascript:app.blueConnected_callback('" + jsEscape(mac) + "','" + jsEscape(name) + "')", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void bluetoothDisConnect(BluetoothDevice device, String mac, String name) {
        WBleLog.writelog("bluetoothDisConnect 系统  mac " + mac);
        //蓝牙连接断开的回调
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueDisConnect_callback('" + jsEscape(mac) + "','" + jsEscape(name) + "')", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void bluetoothConnectFail(String mac) {
        //蓝牙连接失败的回调
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueConnectFail_callback('" + jsEscape(mac) + "')", value -> {
            });
        });
    }


    /**
     * 断开蓝牙连接
     */
    @JavascriptInterface
    public void blueDisconnect(String mac) {
        // An empty or missing mac is answered with an error callback and no disconnect is attempted.
        if (mac == null || mac.equals("")) {
            // The error reply carries only the escaped mac, which is 'null' or '' in this branch.
            handler.post(() -> {
                webView.evaluateJavascript("javascript:app.blueDisconnectError_callback('" + jsEscape(mac) + "')", value -> {
                });
            });
        } else {
            // The device type passed is always WWZL_LOCK, whatever type was used when connecting.
            BluetoothManage.getInstance().disconnect(mac, DeviceTypeSDK.WWZL_LOCK.getDeviceType(), new OnDeviceDisConnectListener() {
                @Override
                public void onSucceed(int type, boolean isSuccess) {
                    WBleLog.writelog("blueDisconnect   mac " + mac + "  type " + type + "  成功");
                    handler.post(() -> {
                        // The type reported by the manager is inserted as a quoted number, for
                        // example '5'.
                        webView.evaluateJavascript("javascript:app.blueDisconnectSucceed_callback('" + type + "','" + jsEscape(mac) + "')", value -> {
                        });
                    });
                }

                @Override
                public void onError(int type, int code, String errorMessage) {
                    WBleLog.writelog("blueDisconnect   mac " + mac + "  type " + type + "  error " + errorMessage);
                    handler.post(() -> {
                        // Failures reach the page as the same callback used for a missing mac; the
                        // code and message are not forwarded, and only the message is logged.
                        webView.evaluateJavascript("javascript:app.blueDisconnectError_callback('" + jsEscape(mac) + "')", value -> {
                        });
                    });
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public void onShoesConnectSuccess(String leftMac, String rightMac, int deviceSupplier) {
        //鞋垫
        handler.post(() -> {
            // The numeric supplier is sent as a quoted string next to both escaped macs.
            webView.evaluateJavascript("javascript:app.blueShoesConnectSucceed_callback('" + jsEscape(leftMac) + "','" + jsEscape(rightMac) + "','" + deviceSupplier + "')", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void onShoesDisConnect(String mac, int deviceSupplier) {
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueShoesDisConnect_callback('" + jsEscape(mac) + "','" + deviceSupplier + "')", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void getMyDeviceCount(int count) {
        //鞋垫 获取用户绑定智能设备的数量
        WBleLog.writelog("getMyDeviceCount count " + count);
        handler.post(() -> {
            // The count is sent as a quoted string, so 2 arrives as '2'.
            webView.evaluateJavascript("javascript:app.blueGetMyDeviceCount_callback('" + count + "')", value -> {
            });
        });
    }

    @Override
    @JavascriptInterface
    public void getBindDeviceMac(String mac) {
        //鞋垫 获取用户绑定智能设备的mac
        WBleLog.writelog("getBindDeviceMac " + mac);
        handler.post(() -> {
            webView.evaluateJavascript("javascript:app.blueGetUserBindedDeviceMac_callback('" + jsEscape(mac) + "')", value -> {
            });
        });
    }

    @JavascriptInterface
    public void blueConnectDevice(String mac, int deviceSupplier) {
        WBleLog.writelog("blueConnectDevice");
        // While the manager reports a connection in progress, the call is dropped with only a log
        // line and no callback to the page.
        if (!BluetoothManage.getInstance().isConnecting()) {
            WBleLog.writelog("blueConnectDevice 可连接");
            // Any existing link for this mac and supplier is dropped before reconnecting. The
            // supplier becomes the type string, so 3 turns into "3", is parsed back to 3, and is
            // echoed as '3' in the callbacks.
            BluetoothManage.getInstance().disconnect(mac, deviceSupplier);
            blueConnect(mac, "" + deviceSupplier);
        } else {
            WBleLog.writelog("blueConnectDevice 正在连接中");
        }
    }


    @JavascriptInterface
    public void blueOpenLock(String mac, String manufacturerId, String password, String timeout) {
        // A null or empty timeout keeps the default of 10, "15" gives 15, and a non-numeric value
        // throws NumberFormatException before openLock is called.
        int openTimeout = 10;
        if (timeout != null && !timeout.equals("")) {
            openTimeout = Integer.parseInt(timeout);
        }
        WBleLog.writelog("blueOpenLock 调用");
        // The lock type is always WWZL_LOCK; manufacturerId and password are passed to the manager
        // unchanged.
        BluetoothManage.getInstance().openLock(mac, DeviceTypeSDK.WWZL_LOCK.getDeviceType(), manufacturerId, password, openTimeout, new OnDeviceOpenLockListener() {
            @Override
            public void onSucceed(int type, int openResult) {
                WBleLog.writelog("blueOpenLock 开锁结果 " + openResult);
                //1 为开锁成功
                if (openResult == 1) {
                    handler.post(() -> {
                        webView.evaluateJavascript("javascript:app.blueOpenLockSucceedCallback('" + jsEscape(mac) + "')", value -> {
                        });
                    });
                } else {
                    handler.post(() -> {
                        webView.evaluateJavascript("javascript:app.blueOpenLockErrorCallback('" + jsEscape(mac) + "')", value -> {
                        });
                    });
                }
            }

            @Override
            public void onError(int type, int code, String error) {
                WBleLog.writelog("blueOpenLock 开锁失败 " + error);
                handler.post(() -> {
                    webView.evaluateJavascript("javascript:app.blueOpenLockErrorCallback('" + jsEscape(mac) + "')", value -> {
                    });
                });
            }
        });
    }

    /**
     * 断开所有的设备连接
     */
    @JavascriptInterface
    public void blueDisconnectAllDeviceAndResetState() {
        // Forwards directly on the calling thread; the page receives no callback for this call.
        BluetoothManage.getInstance().disconnectAllDeviceAndResetState();
    }

    /**
     * Builds an intent with the action "bluetooth" and the extras function, mac and type. It names
     * no component, so it reaches any receiver registered for that action.
     */
    private void sendBluetoothBroadcast(String function, String mac, int type) {
        Intent mIntent = new Intent();
        mIntent.setAction("bluetooth");
        // 传递数据
        mIntent.putExtra("function", function);
        mIntent.putExtra("mac", mac);
        mIntent.putExtra("type", type);
        // 发送广播
        context.sendBroadcast(mIntent);
    }


    @JavascriptInterface
    public boolean blueIsScanning() {
        // Reads the manager's scan flag directly on the bridge thread; blueStop or the scan
        // timeout is what clears it on the manager side.
        return BluetoothManage.getInstance().isScanning();
    }

    @JavascriptInterface
    public void blueSetConnectTimeOut(int time) {
        // The value is passed unchanged; its unit and any limits are decided by the manager.
        BluetoothManage.getInstance().setConnectTimeOut(time);
    }

    @JavascriptInterface
    public void blueSetScanTimeOut(int time) {
        BluetoothManage.getInstance().setScanTimeOut(time);
    }
}
