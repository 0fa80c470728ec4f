/*
 * Exercises the step counter and audio bridges under Robolectric. The step tests register a shadow
 * accelerometer, start counting through the page, then push synthetic samples and collect each new
 * step callback the page receives. The audio test drives the audioManager bridge and inspects its
 * private MediaPlayer field by reflection.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepAudioTest {
    private final IndexPage app = new IndexPage();

    /** Feeds 50 Hz accelerometer samples of gravity plus the given swing (m/s², at 2 Hz). */
    private List<String> feed(ShadowSensorManager sensors, Sensor accelerometer, float swing, int samples) {
        // Samples are 20 ms apart (timestamp i × 20 000 000 ns). With swing 4, z runs from 5.8 up
        // to 13.8 and back every 25 samples, so 200 samples make 4 s and 8 swings.
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < samples; i++) {
            float z = (float) (9.8 + swing * Math.sin(2 * Math.PI * 2 * i / 50.0));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0.3f, 0.2f, z}).setTimestamp(i * 20_000_000L).build());
            String before = app.lastJs();
            IndexPage.idle();
            // A call is recorded only when lastJs changes after idling. Step callbacks carry a
            // rising count, so two in a row never look equal.
            if (app.lastJs() != null && !app.lastJs().equals(before)) {
                calls.add(app.lastJs());
            }
        }
        return calls;
    }

    @Test
    public void walkingCountsStepsUntilStopped() {
        SensorManager sensorManager = (SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        app.call("stepSdk", "startMobileStep");
        // the filters start from zero, so the first two seconds only settle them on gravity
        feed(sensors, accelerometer, 0, 100);
        // After the settling pass, flat gravity must produce no callback at all.
        assertEquals("standing still", List.of(), feed(sensors, accelerometer, 0, 200));
        List<String> walk = feed(sensors, accelerometer, 4, 200);
        // Eight swings are fed, and at least six callbacks are required.
        assertTrue(walk.toString(), walk.size() >= 6);
        // Strips every non-digit: javascript:app.mobileStep_callback(12) gives 12, and each later
        // callback must count up by exactly one from it.
        int first = Integer.parseInt(walk.get(0).replaceAll("\\D", ""));
        for (int i = 0; i < walk.size(); i++) {
            assertEquals("javascript:app.mobileStep_callback(" + (first + i) + ")", walk.get(i));
        }
        app.call("stepSdk", "stopMobileStep");
        // After stop, the same walking signal must produce no callback.
        assertEquals(List.of(), feed(sensors, accelerometer, 4, 200));
    }

    @Test
    public void stopBeforeStartIsHarmlessAndStopEndsEveryStart() {
        // Stopping with nothing started must not throw.
        app.call("stepSdk", "stopMobileStep");
        ShadowSensorManager sensors = shadowOf((SensorManager) app.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        app.call("stepSdk", "startMobileStep");
        app.call("stepSdk", "startMobileStep");
        app.call("stepSdk", "stopMobileStep");
        // Two starts followed by one stop must leave nothing counting: 300 walking samples, 6 s,
        // give no callback.
        assertEquals(List.of(), feed(sensors, accelerometer, 4, 300));
    }

    @Test
    public void playPreparesAndStartsAUrlOrAnAssetAndReleaseDropsThePlayer() {
        // Every data source reports a 1000 ms duration and prepares with no delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Object bridge = shadowOf(app.webView).getJavascriptInterface("audioManager");
        app.call("audioManager", "play", "https://example.com/a.mp3");
        MediaPlayer player = ReflectionHelpers.getField(bridge, "mPlayer");
        assertTrue(player.isPlaying());

        app.call("audioManager", "play", "file:///android_asset/web/beep.wav");
        assertTrue("the asset was opened and played", player.isPlaying());
        // Playing the asset reuses the same player object.
        assertEquals(player, ReflectionHelpers.getField(bridge, "mPlayer"));

        app.call("audioManager", "release");
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
        app.call("audioManager", "setDataSource", "https://example.com/a.mp3");
        // After release, a fresh player is created for the new source.
        MediaPlayer next = ReflectionHelpers.getField(bridge, "mPlayer");
        assertNotSame(player, next);
        assertFalse("setDataSource only prepares", next.isPlaying());
    }
}
