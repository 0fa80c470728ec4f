/*
 * Exposes location and path-smoothing calls to JavaScript running in a WebView. smoothPath turns a
 * JSON array of latitude/longitude objects into LatLng points. It passes them through the inner
 * PathSmoothTool (noise removal, Kalman smoothing, then point thinning) and returns the result as
 * JSON. getOnceLocation and startLocation start AMap location clients whose listeners hop to the
 * UI thread and report each fix by evaluating app.gaodeGpsOnceLocation_callback or
 * app.gaodeGpsLocation_callback in the page. The continuous client lives in a field shared by
 * startLocation and stopLocation, so stopLocation affects only a client that startLocation created
 * earlier.
 */
package com.galnolio.gaode;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class gaodeSdk {

    private Context context;
    /**
     * Continuous client from the latest startLocation; it stays null until the first call, and
     * stopLocation stops it but does not clear it.
     */
    private AMapLocationClient shishiLocationClient = null;
    private WebView webView;
    private Activity activity;



    public gaodeSdk(Context context, WebView webView, Activity activity) {
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Each array element is read through its latitude and longitude keys; getDoubleValue gives 0
     * for a missing key, so such an element becomes a point at 0,0. Malformed JSON or any
     * exception while smoothing returns an empty string. A null parse result, or two or fewer
     * points, gives [] because kalmanFilterPath returns an empty list for paths that short.
     */
    @JavascriptInterface
    public String smoothPath(String originPath) {
        try {
            List<LatLng> originlist = new ArrayList<LatLng>();
            JSONArray json = JSON.parseArray(originPath);
            if (json != null) {
                for (int i = 0; i < json.size(); i++) {
                    double latitude = json.getJSONObject(i).getDoubleValue("latitude");
                    double longitude = json.getJSONObject(i).getDoubleValue("longitude");
                    LatLng latLng = new LatLng(latitude, longitude);
                    originlist.add(latLng);
                }
            }
            PathSmoothTool mpathSmoothTool = new PathSmoothTool();
            // Intensity 4 runs four Kalman passes per point. With the filter's steady gain of
            // about 0.755, each output point ends up about 0.755^4 ≈ 0.33 of the way from the
            // previous smoothed point to the raw one.
            mpathSmoothTool.setIntensity(4);
            List<LatLng> pathoptimizeList = mpathSmoothTool.pathOptimize(originlist);
            return JSON.toJSONString(pathoptimizeList);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }



    @JavascriptInterface
    public void getOnceLocation() {
        // A new client is created for every call. With setOnceLocation(true), it delivers a single
        // fix and is destroyed after it.
        AMapLocationClient mLocationClient = new AMapLocationClient(activity);
        //设置定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setOnceLocation(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 高精度模式
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            // 异步获取定位结果
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        double latitude = aMapLocation.getLatitude();
                        double longitude = aMapLocation.getLongitude();
                        // A fix at exactly 0,0 is treated as no fix, and the page callback
                        // receives an empty string literal instead of JSON.
                        if (latitude==0&&longitude==0){
                            webView.evaluateJavascript("javascript:app.gaodeGpsOnceLocation_callback(''" + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        } else {
                            JSONObject gpsLocationJsonObejct = new JSONObject();
                            gpsLocationJsonObejct.put("latitude", latitude);
                            gpsLocationJsonObejct.put("longitude", longitude);
                            gpsLocationJsonObejct.put("province", aMapLocation.getProvince());
                            gpsLocationJsonObejct.put("city", aMapLocation.getCity());
                            gpsLocationJsonObejct.put("loginArea", aMapLocation.getAddress());
                            gpsLocationJsonObejct.put("district", aMapLocation.getDistrict());
                            gpsLocationJsonObejct.put("adCode", aMapLocation.getAdCode());
                            // Street, street number and POI name are joined with no separator.
                            gpsLocationJsonObejct.put("street", aMapLocation.getStreet() + aMapLocation.getStreetNum() + aMapLocation.getPoiName());
                            // The page receives the location as a JSON string argument, quoted as a
                            // string literal, not as an object.
                            webView.evaluateJavascript("javascript:app.gaodeGpsOnceLocation_callback(" + JSON.toJSONString(gpsLocationJsonObejct.toJSONString()) + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                }
                            });
                        }
                        // The client is destroyed inside the UI-thread runnable, after the
                        // callback has been queued, so it is released once its single fix has been
                        // handled.
                        mLocationClient.onDestroy();
                    }
                });
            }
        });
        mLocationClient.startLocation();
    }



    @JavascriptInterface
    public void startLocation(int duration) {
        // stopLocation stops only the client stored in this field, so an earlier client is
        // stopped and destroyed before it is replaced.
        if (shishiLocationClient != null) {
            shishiLocationClient.stopLocation();
            shishiLocationClient.onDestroy();
        }
        shishiLocationClient = new AMapLocationClient(activity);
        //设置定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位场景
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 高精度模式
        // The requested interval has a floor of 1000: 500 becomes 1000, while 3000 stays 3000.
        mLocationOption.setInterval(duration > 1000 ? duration : 1000);
        mLocationOption.setNeedAddress(true);
        shishiLocationClient.setLocationOption(mLocationOption);
        shishiLocationClient.setLocationListener(new AMapLocationListener() {
            // 异步获取定位结果
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-zero error code means the fix failed. String concatenation writes
                        // the literal null, so the page callback receives null and nothing else is
                        // sent for this fix.
                        if (aMapLocation.getErrorCode() != 0) {
                            // 定位失败
                            webView.evaluateJavascript("javascript:app.gaodeGpsLocation_callback(" + null + ")", value -> {
                            });
                            return;
                        }
                        double latitude = aMapLocation.getLatitude();
                        double longitude = aMapLocation.getLongitude();
                        // As with a failed fix, coordinates of exactly 0,0 are reported as null;
                        // getOnceLocation sends an empty string in the same case.
                        if (latitude==0&&longitude==0){
                            webView.evaluateJavascript("javascript:app.gaodeGpsLocation_callback(" + null + ")", value -> {
                            });
                        } else {
                            JSONObject gpsLocationJsonObejct = new JSONObject();
                            gpsLocationJsonObejct.put("latitude", latitude);
                            gpsLocationJsonObejct.put("longitude", longitude);
                            gpsLocationJsonObejct.put("province", aMapLocation.getProvince());
                            gpsLocationJsonObejct.put("city", aMapLocation.getCity());
                            gpsLocationJsonObejct.put("loginArea", aMapLocation.getAddress());
                            gpsLocationJsonObejct.put("district", aMapLocation.getDistrict());
                            gpsLocationJsonObejct.put("street", aMapLocation.getStreet() + aMapLocation.getStreetNum() + aMapLocation.getPoiName());
                            // true only when AMap reports GPS_ACCURACY_GOOD; unlike the single-fix
                            // payload, this payload carries no adCode.
                            boolean isGpsGood = isGpsGood(aMapLocation.getGpsAccuracyStatus());
                            gpsLocationJsonObejct.put("isGpsGood", isGpsGood);
                            Log.d("wanwuzhilian", gpsLocationJsonObejct.toJSONString());
                            // Encoding the JSON text a second time makes it arrive as a quoted
                            // string literal, which the page has to parse itself.
                            webView.evaluateJavascript("javascript:app.gaodeGpsLocation_callback(" + JSON.toJSONString(gpsLocationJsonObejct.toJSONString()) + ")", value -> {
                            });
                        }
                    }
                });
            }
        });
        // Fixes keep arriving at the set interval until stopLocation or the next startLocation
        // stops this client.
        shishiLocationClient.startLocation();
    }

    /**
     * Formats epoch milliseconds with the given pattern, or with yyyy-MM-dd HH:mm:ss when the
     * pattern is null or empty. No time zone is set on the formatter, so SimpleDateFormat uses the
     * device default.
     */
    public static String formatUTC(long l, String strPattern) {
        if (TextUtils.isEmpty(strPattern)) {
            strPattern = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
        return sdf.format(l);
    }

    /**
     * Stops updates without destroying the client; the next startLocation destroys it. Before any
     * startLocation call this does nothing.
     */
    @JavascriptInterface
    public void stopLocation() {
        if (shishiLocationClient != null) {
            shishiLocationClient.stopLocation();
        }

    }

    private boolean isGpsGood(int code){
        if (code == AMapLocation.GPS_ACCURACY_GOOD){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Smoothing pipeline whose Kalman state lives in instance fields, so one instance carries
     * filter state from one call to the next; kalmanFilterPath resets that state with initial() at
     * the start of each path. As an inner class, each instance belongs to a gaodeSdk object.
     */
    public class PathSmoothTool {
        // 卡尔曼滤波参数
        private double lastLocation_x;
        private double lastLocation_y;
        private double currentLocation_x;
        private double currentLocation_y;
        private double estimate_x;
        private double estimate_y;
        /**
         * Set only by initial() and never changed by the filter, so it stays 0.001 once set.
         */
        private double pdelt_x;
        private double pdelt_y;
        /**
         * Recomputed after every filter step and used for the next step's gain.
         */
        private double mdelt_x;
        private double mdelt_y;
        private double gauss_x;
        private double gauss_y;
        private double kalmanGain_x;
        private double kalmanGain_y;
        /**
         * No method here changes either noise term, so each adds 0 to the gauss and gain formulas.
         */
        private double measurementNoise = 0.0;
        private double processNoise = 0.0;
        /**
         * Default number of filter passes; kalmanFilterPoint clamps values outside 1 to 5.
         */
        private int mIntensity = 3;
        /**
         * A middle point must be farther than this from its neighbour segment to survive thinning;
         * it is compared with AMapUtils.calculateLineDistance output, in metres.
         */
        private float mThreshhold = 0.3f;// 绘制阈值
        /**
         * A middle point must be closer than this to its neighbour segment to survive noise
         * removal; with 10, a point 25 away from the line between its neighbours is dropped.
         */
        private float mNoiseThreshhold = 10;// 去噪阈值

        /**
         * 路径优化总接口
         *
         * @param originlist       原始位置点集合
         */
        public List<LatLng> pathOptimize(List<LatLng> originlist) {
            // Outliers are removed before filtering so they cannot pull the smoothed points, and
            // thinning runs last on the smoothed path. If noise removal leaves two or fewer
            // points, the Kalman step returns an empty list and so does the whole pipeline.
            List<LatLng> list = removeNoisePoint(originlist);
            List<LatLng> afterList = kalmanFilterPath(list, mIntensity);
            /**降噪之后放入画线算法*/
            List<LatLng> pathoptimizeList = reducerVerticalThreshold(afterList, mThreshhold);
           return pathoptimizeList;
        }

        public int getIntensity() {
            return mIntensity;
        }

        /**
         * 设置 卡尔曼滤波强度，默认3
         * @param intensity 范围为[1-5]
         */
        public void setIntensity(int intensity) {
            // The value is not validated here; kalmanFilterPoint clamps it into 1 to 5 when it is
            // used.
            mIntensity = intensity;
        }

        public float getThreshhold() {
            return mThreshhold;
        }

        /**
         * 画线算法 简化节点的阈值
         */
        public void setThreshhold(float threshhold) {
            mThreshhold = threshhold;
        }

        public void setNoiseThreshhold(float noiseThreshhold) {
            mNoiseThreshhold = noiseThreshhold;
        }


        /**
         * These public overloads pass the stored intensity or threshold to the matching private
         * method.
         */
        public List<LatLng> kalmanFilterPath(List<LatLng> originlist) {
            return kalmanFilterPath(originlist, mIntensity);
        }

        public List<LatLng> removeNoisePoint(List<LatLng> originlist){
            return reduceNoisePoint(originlist, mNoiseThreshhold);
        }

        /**
         * Unlike kalmanFilterPath, this does not reset the filter first, so it continues from the
         * state left by earlier calls; state is initialised only while pdelt is still 0.
         */
        public LatLng kalmanFilterPoint(LatLng lastLoc, LatLng curLoc) {
            return kalmanFilterPoint(lastLoc, curLoc, mIntensity);
        }

        public List<LatLng> reducerVerticalThreshold(List<LatLng> inPoints) {
            return reducerVerticalThreshold(inPoints, mThreshhold);
        }

        /*
         * Reduce and smooth the location data
         */
        private List<LatLng> kalmanFilterPath(List<LatLng> originlist, int intensity) {
            List<LatLng> kalmanFilterList = new ArrayList<LatLng>();
            // Paths of two or fewer points yield a new empty list rather than the input.
            if (null == originlist || originlist.size() <= 2) {
                return kalmanFilterList;
            } else {
                // filter list
                initial();
                // Resetting per path keeps results independent of earlier paths. The first raw
                // point is kept unchanged and anchors the filter.
                LatLng lastLoc = originlist.get(0);
                LatLng curLoc = null;

                kalmanFilterList.add(lastLoc);
                for (int i = 1; i < originlist.size(); i++) {
                    curLoc = originlist.get(i);
                    // Each raw point is filtered against the previous filtered point, not the
                    // previous raw point, so smoothing accumulates along the path.
                    LatLng kalmanNode = kalmanFilterPoint(lastLoc, curLoc, intensity);
                    // A null result comes only from a null point, which is then skipped.
                    if (null != kalmanNode) {
                        kalmanFilterList.add(kalmanNode);
                        lastLoc = kalmanNode;
                    }
                }
                return kalmanFilterList;
            }
        }

        /**
         * 对最新的两个位置点进行滤波，优化处理<br>
         * 如果 lastLoc 或者 curLoc 为null，将返回null，请判空处理
         *
         * @param lastLoc
         *            上一位置点
         * @param curLoc
         *            最新的位置点
         * @param intensity
         *            卡尔曼滤波强度，[1-5]
         * @return 优化之后的新位置点
         */
        private LatLng kalmanFilterPoint(LatLng lastLoc, LatLng curLoc, int intensity) {
            // pdelt is 0 only before initial() has ever run on this instance, which happens when
            // the public single-point overload is called first.
            if (pdelt_x == 0 || pdelt_y == 0) {
                initial();
            }

            LatLng kalmanLatlng = null;
            if (null != lastLoc && null != curLoc) {

                // Clamped into 1 to 5: intensity 0 runs one pass and 9 runs five.
                if (intensity < 1) {
                    intensity = 1;
                } else if (intensity > 5 ) {
                    intensity = 5;
                }
                // Each pass blends toward lastLoc again, so after n passes the result is last +
                // k^n·(cur − last); with k ≈ 0.755, three passes give about 0.43 of the raw step.
                for (int j = 0; j < intensity; j++) {
                    kalmanLatlng = kalmanFilter(lastLoc.longitude, curLoc.longitude, lastLoc.latitude,
                            curLoc.latitude);
                    curLoc = kalmanLatlng;
                }
            }
            return kalmanLatlng;
        }

        /**
         * With these starting values gauss is about 0.00115 and the gain about 0.755. The mdelt
         * update then yields about 0.00056984 again, so the gain stays near 0.755 from step to
         * step.
         */
        private void initial() {
            pdelt_x = 0.001;
            pdelt_y = 0.001;
            mdelt_x = 0.0005698402909980532;
            mdelt_y = 0.0005698402909980532;
        }

        /**
         * Kalman filter
         */
        private LatLng kalmanFilter(double oldValue_x, double value_x, double oldValue_y, double value_y) {

            lastLocation_x = oldValue_x;
            currentLocation_x = value_x;
            // x holds longitude and y holds latitude; the result maps them back as LatLng(y, x).
            gauss_x = Math.sqrt(pdelt_x * pdelt_x + mdelt_x * mdelt_x) + processNoise;

            // The gain is sqrt(g²/(g² + pdelt²)), which lies between 0 and 1, so the estimate
            // lands on the segment from the old value to the new one.
            kalmanGain_x = Math.sqrt((gauss_x * gauss_x) / (gauss_x * gauss_x + pdelt_x * pdelt_x))
                    + measurementNoise;

            estimate_x = lastLocation_x + (kalmanGain_x * (currentLocation_x - lastLocation_x));
            // The reduced uncertainty is carried into the next call, which is why the order of
            // calls on one instance changes the results.
            mdelt_x = Math.sqrt((1 - kalmanGain_x) * gauss_x * gauss_x);
            lastLocation_y = oldValue_y;
            currentLocation_y = value_y;
            gauss_y = Math.sqrt(pdelt_y * pdelt_y + mdelt_y * mdelt_y) + processNoise;

            kalmanGain_y = Math.sqrt((gauss_y * gauss_y) / (gauss_y * gauss_y + pdelt_y * pdelt_y))
                    + measurementNoise;

            estimate_y = lastLocation_y + (kalmanGain_y * (currentLocation_y - lastLocation_y));
            mdelt_y = Math.sqrt((1 - kalmanGain_y) * gauss_y * gauss_y);
            LatLng latlng = new LatLng(estimate_y, estimate_x);
            return latlng;
        }

        /**
         * 垂直距离阈值法,简化轨迹路径节点
         */
        private List<LatLng> reducerVerticalThreshold(List<LatLng> inPoints, float threshHold) {
            // null yields null, and up to two points come back as the same list object; longer
            // input is copied into a new list.
            if (null == inPoints) {
                return null;
            } else if (inPoints.size() <= 2) {
                return inPoints;
            }
            List<LatLng> ret = new ArrayList<LatLng>();
            // First and last points are always kept. A middle point is kept only when its distance
            // from the segment between the last kept point and the next raw point exceeds the
            // threshold, so nearly straight runs collapse.
            for (int i = 0; i < inPoints.size(); i++) {
                LatLng pre = getLastLocation(ret);
                LatLng cur = inPoints.get(i);
                if (pre == null || i == (inPoints.size() - 1)) {
                    ret.add(cur);
                } else {
                    LatLng next = inPoints.get(i + 1);
                    double distance = calculateDistanceFromPoint(cur, pre, next);
                    // With threshold 0.3, a point 0.2 off that segment is dropped and one 0.5 off
                    // is kept; exactly 0.3 is dropped.
                    if (distance > threshHold) {
                        ret.add(cur);
                    }
                }
            }
            return ret;
        }


        private LatLng getLastLocation(List<LatLng> oneGraspList) {
            LatLng lastLocation = null;
            // A null or empty list yields null, which is how callers recognise the first point.
            if (oneGraspList != null && oneGraspList.size() != 0) {
                int locListSize = oneGraspList.size();
                lastLocation = oneGraspList.get(locListSize - 1);
            }

            return lastLocation;
        }

        /**
         * calculate distance from point p to the segment from begin to end
         */
        private double calculateDistanceFromPoint(LatLng p, LatLng begin, LatLng end) {
            // Projects p onto the segment in plain degree space, with longitude as x and latitude
            // as y, then measures the real distance from p to that foot point with AMapUtils.
            double A = p.longitude - begin.longitude;
            double B = p.latitude - begin.latitude;
            double C = end.longitude - begin.longitude;
            double D = end.latitude - begin.latitude;

            double dot = A * C + B * D;
            double len_sq = C * C + D * D;
            // param places the foot point along the segment: below 0 is before begin and above 1
            // is past end. Example: begin (lon 0, lat 0), end (lon 2, lat 0) and p (lon 1, lat 1)
            // give dot 2, len_sq 4, param 0.5 and a foot at (lon 1, lat 0).
            double param = dot / len_sq;

            double xx, yy;

            // When begin equals end, len_sq is 0 and the division yields NaN or infinity rather
            // than throwing, so begin itself is used as the nearest point.
            if (param < 0 || (begin.longitude == end.longitude && begin.latitude == end.latitude)) {
                xx = begin.longitude;
                yy = begin.latitude;

            } else if (param > 1) {
                xx = end.longitude;
                yy = end.latitude;

            } else {
                xx = begin.longitude + param * C;
                yy = begin.latitude + param * D;
            }
            // LatLng takes latitude first, hence (yy, xx).
            return AMapUtils.calculateLineDistance(p, new LatLng(yy, xx));
        }


        /**
         * Same walk as reducerVerticalThreshold with the test reversed: a middle point survives
         * only if it lies closer than the threshold to the segment from the last kept point to the
         * next raw point, so isolated jumps are dropped.
         */
        private List<LatLng> reduceNoisePoint(List<LatLng> inPoints, float threshHold) {
            if (null == inPoints) {
                return null;
            } else if (inPoints.size() <= 2) {
                return inPoints;
            }
            List<LatLng> ret = new ArrayList<LatLng>();
            for (int i = 0; i < inPoints.size(); i++) {
                LatLng pre = getLastLocation(ret);
                LatLng cur = inPoints.get(i);
                if (pre == null || i == (inPoints.size() - 1)) {
                    ret.add(cur);
                } else {
                    LatLng next = inPoints.get(i + 1);
                    double distance = calculateDistanceFromPoint(cur, pre, next);
                    if (distance < threshHold) {
                        ret.add(cur);
                    }
                }
            }
            return ret;
        }

    }
}
