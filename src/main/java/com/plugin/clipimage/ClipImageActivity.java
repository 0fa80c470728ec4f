/*
 * Shows a crop screen for the image whose Uri arrives as the launching Intent's data, then saves
 * the cropped bitmap as a JPEG and returns its file Uri to the caller. onCreate styles the status
 * bar, inflates the layout and binds the annotated view fields. Only then does it fill the toolbar
 * text and hand the Uri to clipViewLayout, since the fields stay null until binding runs. The
 * return button finishes with no result. The save button runs generateUriAndReturn, which clips,
 * writes a timestamped file in the default save directory and finishes with RESULT_OK.
 */
package com.plugin.clipimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.R;
import com.plugin.clipimage.view.ClipViewLayout;
import com.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipImageActivity extends AppCompatActivity {
    @BindView(R.id.ivReturn)
    ImageView ivReturn;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvRight)
    TextView tvRight;
    @BindView(R.id.tvCenter)
    TextView tvCenter;
    @BindView(R.id.ivRightOperation)
    ImageView ivRightOperation;
    @BindView(R.id.ll_toolbar_root)
    LinearLayout llToolbarRoot;
    @BindView(R.id.clipViewLayout)
    ClipViewLayout clipViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClipImageActivity.setImmersionStatusBar(this, true);
        setContentView(R.layout.activity_clip_image);
        // Binding must follow setContentView because the looked-up ids live in that layout, and
        // initView and initData must follow binding because they use the bound fields.
        ButterKnife.bind(this);

        initView();
        initData();
    }

    /**
     * With light true, SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives dark status bar icons. In both
     * branches LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw under the status bar, which
     * the last two calls make transparent.
     */
    public static void setImmersionStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);   //去掉半透明状态栏
        if (light) {
            // 深色图标。
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // 浅色图标。
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);          //由窗口绘制系统栏背景
        window.setStatusBarColor(Color.TRANSPARENT); //透明状态栏
    }

    private void initData() {
        // The source image is whatever Uri the caller put in the Intent's data field.
        clipViewLayout.setImageSrc(getIntent().getData());
    }

    public void initView() {
        tvTitle.setText("图片剪裁");
        tvRight.setText("保存");
        tvRight.setVisibility(View.VISIBLE);
    }


    @OnClick({R.id.ivReturn, R.id.tvRight})
    public void onViewClicked(View view) {
        // Only the two ids registered in @OnClick reach this switch, so no default branch is
        // needed.
        switch (view.getId()) {
            case R.id.ivReturn:
                finish();
                break;
            case R.id.tvRight:
                generateUriAndReturn();
                break;
        }
    }

    private void generateUriAndReturn() {
        // clip builds the cropped bitmap from the current zoom and position in clipViewLayout; a
        // null result leaves the screen open with nothing saved.
        Bitmap zoomedCropBitmap = clipViewLayout.clip();
        if (zoomedCropBitmap == null) {
            Log.e("android", "zoomedCropBitmap == null");
            return;
        }
        String dirPath = FileUtil.getDefalutSaveDirPath();
        File dir = new File(dirPath);
        // mkdir creates only the last path element, so if a parent is missing the open below fails
        // with FileNotFoundException, an IOException, and takes the catch branch.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The millisecond timestamp gives each save its own file name instead of overwriting an
        // earlier crop.
        Uri mSaveUri = Uri.fromFile(new File(dirPath, "cropped_" + System.currentTimeMillis() + ".jpg"));
        if (mSaveUri != null) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(mSaveUri);
                if (outputStream != null) {
                    // Quality 90 on the 0 to 100 JPEG scale.
                    zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } catch (IOException ex) {
                // Like a failed clip, a crop that cannot be saved leaves the activity open with no
                // result set.
                Log.e("android", "Cannot open file: " + mSaveUri, ex);
                return;
            } finally {
                // Closing in finally releases the stream on both the success and the failure path;
                // a failing close is only printed and does not stop the result from being
                // returned.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // RESULT_OK and the Uri are returned once the file was opened for writing.
            Intent intent = new Intent();
            intent.setData(mSaveUri);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
