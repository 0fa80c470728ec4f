/*
 * Holds the mac, a function name, the log records as a JSON array and the names of their source
 * files for one upload. The mac is fixed once built, while the other fields can be replaced
 * through setters.
 */
package com.solraren.blesdk.base;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * One kind of SDK log for one device: its records and the files they were read from, which the
 * caller deletes once they are uploaded.
 */
public class SDKLogBean {

    private String mac;

    private String functionName;

    private JSONArray logJSONArray;

    private List<String> logFileNameList;

    /**
     * Leaves logJSONArray and logFileNameList null, so callers must set both before reading them.
     */
    public SDKLogBean(String mac, String functionName) {
        this.mac = mac;
        this.functionName = functionName;
    }

    /**
     * Stores the given array and list as they are, so later changes to them show through the
     * getters.
     */
    public SDKLogBean(String mac, String functionName, JSONArray logJSONArray, List<String> logFileNameList) {
        this.mac = mac;
        this.functionName = functionName;
        this.logJSONArray = logJSONArray;
        this.logFileNameList = logFileNameList;
    }

    public String getMac() {
        return mac;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public JSONArray getLogJSONArray() {
        return logJSONArray;
    }

    public void setLogJSONArray(JSONArray logJSONArray) {
        this.logJSONArray = logJSONArray;
    }

    public List<String> getLogFileNameList() {
        return logFileNameList;
    }

    public void setLogFileNameList(List<String> logFileNameList) {
        this.logFileNameList = logFileNameList;
    }
}
