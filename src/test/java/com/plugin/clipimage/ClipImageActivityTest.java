/*
 * Tests the image-cropping screen. It opens on a picture passed as the intent's data and shows a
 * square frame over it. On save it writes the framed region as a JPEG and finishes with that
 * file's URI. Each test builds the activity through its full start-up with start, taps views
 * through tap, and checks the finish state and result that Robolectric recorded. The picture is a
 * generated two-colour PNG, so pixel colours show which part of the image a crop came from.
 */
package com.plugin.clipimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.R;
import com.plugin.clipimage.view.ClipViewLayout;
import com.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ClipImageActivityTest {

    private ClipImageActivity start(Uri image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class).setData(image);
        // setup runs create, start and resume. Idling the main looper afterwards lets any work
        // posted during start-up finish before the test looks.
        ClipImageActivity activity = Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks as a user taps; ButterKnife's click debouncing is reset from the main looper. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 400 x 200: red on the left half, blue on the right. */
    private Uri imageFile() throws IOException {
        // The two halves make a crop's source readable: a pixel is red if it came from columns
        // 0–199 and blue if it came from columns 200–399.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        // Written to the app's cache dir under the same name in every test.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void saveReturnsTheCroppedJpeg() throws IOException {
        ClipImageActivity activity = start(imageFile());
        assertEquals("图片剪裁", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("保存", ((TextView) activity.findViewById(R.id.tvRight)).getText().toString());
        tap(activity.findViewById(R.id.tvRight));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent's data is a file URI whose path names the saved JPEG.
        File saved = new File(shadowOf(activity).getResultIntent().getData().getPath());
        // Saved into FileUtil's default save directory, with a cropped_<digits>.jpg name.
        assertEquals(new File(FileUtil.getDefalutSaveDirPath()), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("cropped_\\d+\\.jpg"));
        assertTrue(saved.exists());
        Bitmap cropped = BitmapFactory.decodeFile(saved.getPath());
        // A 200-pixel-tall image gives a 200 × 200 crop.
        assertEquals("the square under the frame, as tall as the image", 200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }

    @Test
    public void dragMovesTheImageUnderTheFrameButNotPastItsEdge() throws IOException {
        ClipViewLayout view = start(imageFile()).findViewById(R.id.clipViewLayout);
        // Centred, the 200-wide crop covers image columns 100–299. Pixel 0 is column 100 (red) and
        // pixel 199 is column 299 (blue).
        Bitmap centre = view.clip();
        assertEquals(Color.RED, centre.getPixel(0, 100));
        assertEquals(Color.BLUE, centre.getPixel(199, 100));
        // drag far to the left: the image stops with its right edge on the frame's
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -2000, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, -2000, 200, 0));
        Bitmap right = view.clip();
        assertEquals(200, right.getWidth());
        assertEquals(Color.BLUE, right.getPixel(0, 100));
        assertEquals(Color.BLUE, right.getPixel(199, 100));
    }

    @Test
    public void backFinishesWithoutResult() throws IOException {
        ClipImageActivity activity = start(imageFile());
        tap(activity.findViewById(R.id.ivReturn));
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED and no data, so the caller gets no picture.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAnImageSaveKeepsTheScreenOpen() {
        // A null Uri leaves the intent without data; save then neither finishes nor sets a result.
        ClipImageActivity activity = start(null);
        tap(activity.findViewById(R.id.tvRight));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
