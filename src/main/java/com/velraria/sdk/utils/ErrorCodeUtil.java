/*
 * Holds this SDK's numeric error codes and turns codes reported by the lower BLE layer into those
 * codes and into short message names. getErrorCode and getErrorMessage handle the same 18 inputs:
 * 400 becomes 701, 401 becomes 501, and the other listed codes pass through unchanged. Any code
 * without a case yields 0 or an empty message. Only the 400 and 401 cases of getErrorCode also
 * send a broadcast carrying the device address, so those calls need a Context that can send
 * broadcasts.
 */
package com.velraria.sdk.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 错误码
 */
public class ErrorCodeUtil {
    // --------------- system --------------------
    /**
     * A command is executing, please try later.
     */
    public static final int LAST_COMMAND_NOT_DONE = 601;

    /**
     * request timeout error
     */
    public static final int IS_TIME_OUT = 701;

    /**
     * Execution is prohibited for the current state
     */
    public static final int ILLEGAL_OPERATION = 506;

    /**
     * upgrade file not exists
     */
    public static final int UPGRADE_FILE_NOT_EXISTS = 810;

    /**
     * upgrade error
     */
    public static final int UPGRADE_ERROR = 899;

    /**
     * This device is already in upgrading state.
     */
    public static final int ALREADY_UPGRADE = 801;

    /**
     * 获取数据失败
     */
    public static final int GET_DATA_ERROR = 901;

    /**
     * device not exists
     */
    public static final int DEVICE_NOT_EXISTS = 905;
    // --------------- bluetooth --------------------

    /**
     * BluetoothAdapter is not turn on.
     */
    public static final int BLUETOOTH_ADAPTER_ERROR = 402;

    /**
     * parameters is incorrect
     */
    public static final int PARAMETERS_ERROR = 403;

    /**
     * already Connected
     */
    public static final int ALREADY_CONNECTED = 500;

    /**
     * Disconnected
     */
    public static final int IS_DISCONNECTED = 501;

    /**
     * Service not exists
     */
    public static final int SERVICE_NOT_EXISTS = 502;

    /**
     * Characteristic not exists
     */
    public static final int CHARACTERISTIC_NOT_EXISTS = 503;

    /**
     * Function not supported.
     */
    public static final int FUNCTION_NOT_SUPPORT = 504;

    /**
     * Service discovery timeout
     */
    public static final int SERVICE_DISCOVERY_TIMEOUT = 505;

    /**
     * 还原错误码
     *
     * @param errorCode
     * @return
     */
    public static int getErrorCode(Context context, String mac, int errorCode) {
        // Stays 0 for any code without a case, so 0 means the input was not recognised.
        int code = 0;
        switch (errorCode) {

            // --------------- system --------------------
            case 400: // Request timeout
                // A lower-layer timeout both sends the error broadcast and becomes IS_TIME_OUT.
                sendErrorBroadcast(context, mac);
                code = 701;
                break;

            // The remaining listed codes already equal this class's constants and are returned as
            // they are, e.g. 403 stays PARAMETERS_ERROR.
            case 500:
                code = 500;
                break;

            case 501:
                code = 501;
                break;
            case 401: // Disconnected
                // A lower-layer disconnect becomes IS_DISCONNECTED after the broadcast, while an
                // incoming 501 maps to the same code without a broadcast.
                sendErrorBroadcast(context, mac);
                code = 501;
                break;
            case 502:
                code = 502;
                break;
            case 503:
                code = 503;
                break;
            case 504:
                code = 504;
                break;
            case 505:
                code = 505;
                break;
            case 403:
                code = 403;
                break;
            case 506:
                code = 506;
                break;
            case 810:
                code = 810;
                break;
            case 801:
                code = 801;
                break;
            case 899:
                code = 899;
                break;
            case 901:
                code = 901;
                break;
            case 402:
                code = 402;
                break;
            case 601:
                code = 601;
                break;
            case 701:
                code = 701;
                break;
            case 905:
                code = 905;
                break;
        }
        return code;
    }

    private static void sendErrorBroadcast(Context context, String mac) {
        // Uses the action indexReceiver with a res extra holding a fixed marker and a mac extra;
        // Context.sendBroadcast delivers it to receivers registered for that action.
        Intent intent = new Intent("indexReceiver");
        intent.putExtra("res", "aikan_error");
        intent.putExtra("mac", mac);
        context.sendBroadcast(intent);
    }

    /**
     * 还原错误信息
     *
     * @param errorCode
     * @return
     */
    public static String getErrorMessage(int errorCode) {
        // Empty for any code without a case.
        String message = "";
        switch (errorCode) {

            // --------------- system --------------------
            case 400: // Request timeout
                // 400 and 701 share IS_TIME_OUT, and 401 and 501 share IS_DISCONNECTED, matching
                // the codes getErrorCode returns for them.
                message = "IS_TIME_OUT";
                break;

            case 500:
                message = "ALREADY_CONNECTED";
                break;

            case 501:
                message = "IS_DISCONNECTED";
                break;
            case 401: // Disconnected
                message = "IS_DISCONNECTED";
                break;
            case 502:
                message = "SERVICE_NOT_EXISTS";
                break;
            case 503:
                message = "CHARACTERISTIC_NOT_EXISTS";
                break;
            case 504:
                message = "FUNCTION_NOT_SUPPORT";
                break;
            case 505:
                message = "SERVICE_DISCOVERY_TIMEOUT";
                break;
            case 403:
                message = "PARAMETERS_ERROR";
                break;
            case 506:
                message = "ILLEGAL_OPERATION";
                break;
            case 810:
                message = "UPGRADE_FILE_NOT_EXISTS";
                break;
            case 801:
                message = "ALREADY_UPGRADE";
                break;
            case 899:
                message = "UPGRADE_ERROR";
                break;
            case 901:
                message = "GET_DATA_ERROR";
                break;
            case 402:
                message = "BLUETOOTH_ADAPTER_ERROR";
                break;
            case 601:
                message = "LAST_COMMAND_NOT_DONE";
                break;
            case 701:
                message = "IS_TIME_OUT";
                break;
            case 905:
                message = "DEVICE_NOT_EXISTS";
                break;
        }
        return message;
    }
}
