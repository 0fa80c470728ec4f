/*
 * Exercises the page's location bridge under Robolectric: path smoothing on JSON text, a one-shot
 * location request with no fix available, restarting continuous location, and the static UTC
 * formatter.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.galnolio.gaode.gaodeSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GaodeTest {
    /**
     * JUnit builds a new test object for each test, so each test starts its own page.
     */
    private final IndexPage app = new IndexPage();

    @Test
    public void smoothPathDropsTheOutlierAndSimplifies() {
        JSONArray path = new JSONArray();
        for (int i = 0; i < 12; i++) {
            // about 11 m a step going north; point 6 jumps about 1 km east
            path.add(new JSONObject().fluentPut("latitude", 30 + i * 0.0001).fluentPut("longitude", i == 6 ? 120.01 : 120.0));
        }
        // smoothPath takes and returns JSON text, so its answer is parsed back into points.
        JSONArray smoothed = JSON.parseArray((String) app.call("gaodeSdk", "smoothPath", path.toJSONString()));
        // Smoothing must drop points but still leave a path: more than one point and fewer than
        // twelve.
        assertTrue(smoothed.size() > 1 && smoothed.size() < path.size());
        for (int i = 0; i < smoothed.size(); i++) {
            // Every kept point is at 120.0; the outlier's 120.01 is far outside the 0.0001
            // tolerance.
            assertEquals(120.0, smoothed.getJSONObject(i).getDoubleValue("longitude"), 0.0001);
        }
    }

    @Test
    public void smoothPathOfTwoPointsOrOfNoJson() {
        // Two points give an empty array, while text that is not JSON gives an empty string.
        assertEquals("[]", app.call("gaodeSdk", "smoothPath", "[{\"latitude\":30,\"longitude\":120},{\"latitude\":30.001,\"longitude\":120}]"));
        assertEquals("", app.call("gaodeSdk", "smoothPath", "not json"));
    }

    @Test
    public void onceLocationWithoutAFixAnswersThePageWithNothing() {
        app.call("gaodeSdk", "getOnceLocation");
        // No fix is available here, so the callback carries an empty string.
        assertEquals("javascript:app.gaodeGpsOnceLocation_callback('')", app.awaitJs("javascript:app.gaodeGpsOnceLocation_callback", 10000));
    }

    @Test
    public void startingLocationAgainStopsTheEarlierClient() throws InterruptedException {
        Object bridge = shadowOf(app.webView).getJavascriptInterface("gaodeSdk");
        app.call("gaodeSdk", "startLocation", 1000);
        // The running client is read from the bridge's field so it can be watched after the second
        // start.
        AMapLocationClient first = ReflectionHelpers.getField(bridge, "shishiLocationClient");
        assertTrue(started(first, true));
        app.call("gaodeSdk", "startLocation", 1000);
        assertFalse(started(first, false));
        app.call("gaodeSdk", "stopLocation");
    }

    /** Whether the client is started, after waiting up to 5 s for it to be as expected. */
    private static boolean started(AMapLocationClient client, boolean expected) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, running the main looper each round so any start
        // or stop work posted there happens.
        for (int i = 0; i < 250 && client.isStarted() != expected; i++) {
            Thread.sleep(20);
            IndexPage.idle();
        }
        return client.isStarted();
    }

    @Test
    public void formatUTCWithoutPatternUsesDateAndTime() {
        long time = 1700000000000L;
        assertEquals(gaodeSdk.formatUTC(time, "yyyy-MM-dd HH:mm:ss"), gaodeSdk.formatUTC(time, ""));
        // Only the shape is checked, so the assertion holds in any time zone.
        assertTrue(gaodeSdk.formatUTC(time, null).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
