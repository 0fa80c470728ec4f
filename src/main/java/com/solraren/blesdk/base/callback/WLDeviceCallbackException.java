/*
 * Carries an integer error code into callbacks and builds the exception message from that code's
 * name, looked up in getMessage, plus optional caller text. getCode returns the stored code. The
 * constructor that wraps a throwable leaves the code at its default of zero.
 */
package com.solraren.blesdk.base.callback;

public class WLDeviceCallbackException extends Exception {
    /**
     * Joins the elements with stringIfNull placed between each pair, and returns stringIfNull
     * itself when the array is null; for {"a","b"} and "," the result is "a,b".
     */
    private String arrayToString(String[] message, String stringIfNull) {
        if (message == null) return stringIfNull;
        int leftover = message.length;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < leftover; i++) {
            stringBuffer.append(message[i]);
            if (i != leftover - 1) stringBuffer.append(stringIfNull);
        }
        return stringBuffer.toString();
    }

    private int code;

    public WLDeviceCallbackException(int code, String message) {
        // For code 403 and message "no id" the text becomes "code:403,message:PARAMETERS_ERROR,no
        // id"; getMessage is static, so it can be called inside the super argument.
        super(String.format("code:%d,message:%s,%s", code, getMessage(code), message));
        this.code = code;
    }

    public WLDeviceCallbackException(int code) {
        super(String.format("code:%d,message:%s", code, getMessage(code)));
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Maps the listed codes to fixed names; any code without a case, such as 400, yields an empty
     * string, so the one-argument constructor produces "code:400,message:".
     */
    public static String getMessage(int code) {
        String message = "";
        switch (code) {
            case 402:
                message = "BLUETOOTH_ADAPTER_ERROR";
                break;
            case 403:
                message = "PARAMETERS_ERROR";
                break;
            case 500:
                message = "ALREADY_CONNECTED";
                break;
            case 501:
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
            case 506:
                message = "ILLEGAL_OPERATION";
                break;
            case 701:
                message = "IS_TIME_OUT";
                break;
            case 901:
                message = "GET_DATA_ERROR";
                break;
            case 899:
                message = "UPGRADE_ERROR";
                break;
            case 801:
                message = "ALREADY_UPGRADE";
                break;
            case 601:
                message = "LAST_COMMAND_NOT_DONE";
                break;
            case 810:
                message = "UPGRADE_FILE_NOT_EXISTS";
                break;
        }
        return message;
    }

    public synchronized Throwable getCause() {
        return super.getCause();
    }

    /**
     * Wraps another throwable; the code is not set here, so getCode returns 0.
     */
    public WLDeviceCallbackException(Throwable throwable) {
        super(throwable);
    }
}
