/*
 * Builds key=value log lines and sends them to Android's log. The static d, i and e helpers go
 * through the shared instance to the varargs log overload, which joins the pairs with '&'. The Map
 * overload does the same with map entries. Both hand the text to write, which stamps it with the
 * current GMT+8 time and emits it only while the BLE manager's debug flag is on.
 */
package com.solraren.blesdk.base.utils;

import android.util.Log;

import com.solraren.blesdk.base.WWZLBLEManager;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WLogger {

    private static WLogger instance;

    /**
     * Lazily creates the shared instance that the static helpers call; the object itself holds no
     * fields, so every call behaves the same.
     */
    public static WLogger getInstance() {
        if (instance == null) {

            synchronized ("I") {
                instance = new WLogger();
            }

        }
        return instance;
    }

    public static boolean d(String name, String... keyValues) {
        return WLogger.getInstance().log("D", name, keyValues);
    }

    public static boolean i(String name, String... keyValues) {
        return WLogger.getInstance().log("I", name, keyValues);
    }

    public static boolean e(String name, String... keyValues) {
        return WLogger.getInstance().log("E", name, keyValues);
    }

    /**
     * Keys and values alternate in the arguments; an empty or odd-length list writes nothing and
     * returns false. For example "id","5","rssi","-60" becomes id=5&rssi=-60.
     */
    public boolean log(String type, String name, String... keyValues) {
        if (keyValues.length == 0 || keyValues.length % 2 != 0) {
            return false;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(keyValues[i] + "=" + keyValues[i + 1]);
        }
        write(type, name, sb.toString());
        return true;
    }

    /**
     * Entries are joined in the map's own iteration order; an empty map writes nothing and returns
     * false.
     */
    public boolean log(String type, String name, Map<String, String> keyValues) {
        if (keyValues.size() == 0) {
            return false;
        }

        Set<Entry<String, String>> entries = keyValues.entrySet();
        StringBuffer sb = new StringBuffer();

        Iterator<Entry<String, String>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> e = iterator.next();
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey() + "=" + e.getValue());
        }
        write(type, name, sb.toString());
        return true;
    }

    private void write(String type, String name, String value) {
        String time = WWZLCommonFunc.long2yyhh(new Date().getTime());
        String data = String.format("%s\t%s\t%s\t%s\n", time, type, name,
                value);
        if(WWZLBLEManager.getInstance().isDebugLog()){
            switch (type) {
                case "D":
                    Log.d("ALogger", data);
                    break;
                case "I":
                    Log.i("ALogger", data);
                    break;
                case "E":
                    Log.e("ALogger", data);
                    break;
                default:
                    Log.e("ALogger", data);
            }
        }
    }
}
