/*
 * Shows an image behind a dimmed mask with a centered square frame, lets the user drag and pinch
 * it, and cuts out the framed part. setImageSrc decodes the bitmap and onSizeChanged sizes the
 * frame, and both then call fitFrame, so whichever comes second fits the image. The shared matrix
 * maps bitmap pixels to view pixels: gestures post onto it, keepCovered corrects it after each
 * change, onDraw draws through it, and clip inverts it to find the source pixels.
 */
package com.plugin.clipimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片裁剪控件：图片铺满中间的正方形裁剪框，可拖动、双指缩放，clip() 取出框内的部分
 */
public class ClipViewLayout extends View {
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    /**
     * Pointer position from the previous event, in view pixels, used as the start of the next drag
     * step.
     */
    private float lastX, lastY;

    public ClipViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // The mask path holds the whole view plus the frame; EVEN_ODD leaves the overlap as a
        // hole, so only the area outside the frame is dimmed.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point, so the spot under the fingers stays put;
                // keepCovered then undoes any shrink or shift that would open a gap inside the
                // frame.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepCovered();
                return true;
            }
        });
    }

    /**
     * 设置要裁剪的图片
     */
    public void setImageSrc(Uri uri) {
        if (uri == null) {
            return;
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            // If openInputStream throws, this assignment is skipped and bitmap keeps its previous
            // value.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("ClipViewLayout", "Cannot read image: " + uri, e);
        }
        // fitFrame returns early on a null bitmap or before layout has sized the frame, so calling
        // it here is harmless in either case.
        fitFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame side is the shorter view side less a 20 dp margin on each side; for example,
        // 1080x1920 px at density 3 gives 1080 - 120 = 960, a square from (60, 480) to (1020,
        // 1440).
        float side = Math.min(w, h) - 40 * getResources().getDisplayMetrics().density;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        maskPath.reset();
        maskPath.addRect(0, 0, w, h, Path.Direction.CW);
        maskPath.addRect(frame, Path.Direction.CW);
        fitFrame();
    }

    /**
     * 图片按比例缩放到刚好盖住裁剪框，居中
     */
    private void fitFrame() {
        if (bitmap == null || frame.isEmpty()) {
            return;
        }
        // Uses the larger ratio so the image covers the frame in both directions; for example, a
        // 2000x1000 bitmap in a 960 frame gives max(0.48, 0.96) = 0.96, so 1920x960, which
        // overflows only horizontally.
        float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
        // setScale replaces the whole matrix, so any earlier drag or zoom is discarded.
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2, frame.centerY() - bitmap.getHeight() * scale / 2);
        invalidate();
    }

    /**
     * 拖动、缩放后图片仍须盖住整个裁剪框
     */
    private void keepCovered() {
        // Maps the bitmap bounds through the matrix to find where the image sits on screen right
        // now.
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // If a pinch made the image smaller than the frame, scale back up about the frame center
        // by the needed ratio, then remap the bounds.
        if (image.width() < frame.width() || image.height() < frame.height()) {
            float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
            matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        // Shifts back by the gap on whichever edge moved inside the frame; because the image is
        // now at least frame-sized, at most one side per axis can show a gap.
        float dx = image.left > frame.left ? frame.left - image.left : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image the view ignores touches; returning false on the down event also means
        // no further events of that gesture arrive.
        if (bitmap == null) {
            return false;
        }
        // The detector is fed every event so it can follow pinches, including ones that begin
        // during a drag.
        scaleDetector.onTouchEvent(event);
        int last = event.getPointerCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Drags only with a single finger and no pinch in progress, so translation doesn't
                // fight the scale focus.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepCovered();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起的手指之外的一个继续拖动
                last = event.getActionIndex() == last ? last - 1 : last;
                break;
        }
        // Recorded after every event so the next move measures from here; after a pointer-up it
        // takes a finger that stays down, so a pinch that ends in a drag doesn't jump.
        lastX = event.getX(last);
        lastY = event.getY(last);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
        // The mask is drawn after the image, so the area outside the frame is dimmed on top of it.
        canvas.drawPath(maskPath, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * 裁剪框内的图片，没有图片时为 null
     */
    public Bitmap clip() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        // The inverse maps the frame back into bitmap pixels; for example, with scale 0.96 and
        // translation (-420, 480), the frame (60, 480, 1020, 1440) maps to (500, 0, 1500, 1000).
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF source = new RectF(frame);
        inverse.mapRect(source);
        Rect area = new Rect();
        source.round(area);
        // Rounding can push the area a pixel past the bitmap; intersect trims it to the bitmap
        // bounds before createBitmap uses it.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }
}
