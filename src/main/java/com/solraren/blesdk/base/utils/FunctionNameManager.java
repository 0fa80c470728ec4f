/*
 * Holds six public string constants that name data-read functions; the class has no fields,
 * methods or behavior beyond these values.
 */
package com.solraren.blesdk.base.utils;

public class FunctionNameManager {
    public static final String GET_HISTORY_STEP = "getHistoryStep";
    public static final String GET_TOUCH_PROPERTY = "getTouchProperty";
    public static final String GET_HISTORY_GAIT = "getHistoryGait";
    public static final String GET_SECTION_STEP = "getSectionStep";
    public static final String GET_RAW_GAIT = "getRawGait";
    public static final String GET_TIME_RAW_GAIT = "getTimeRawGait";

}
