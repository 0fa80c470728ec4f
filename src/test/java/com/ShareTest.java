/*
 * Tests the Umeng share and login bridges against a Robolectric package manager in which apps are
 * installed by hand. ymInit is called before each share or login. A text share opens a board of
 * five platforms. A link share aimed at one platform goes straight to an ACTION_SEND intent for
 * that app's package. A WeChat login ends in the page's error callback.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final IndexPage app = new IndexPage();

    /**
     * Adding the package to the shadow package manager is what makes the bridge see that app as
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        shadowOf(app.activity.getPackageManager()).installPackage(info);
    }

    /**
     * Pops the next activity the page started, or null if there is none.
     */
    private Intent nextStarted() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    @Test
    public void textShareGoesThroughTheBoardToAnInstalledApp() {
        app.call("youmengSdk", "ymInit");
        app.call("youmengSdk", "ymTxtShare", "hello");
        AlertDialog board = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The board lists the five platform labels in this order. Item 0 leads to the
        // com.tencent.mm package, as the second tap below shows.
        assertArrayEquals(new CharSequence[]{"微信", "微信朋友圈", "QQ", "QQ空间", "微博"}, shadowOf(board).getItems());
        shadowOf(board).clickOnItem(0);
        assertEquals("微信应用未安装", ShadowToast.getTextOfLatestToast());
        // Without WeChat's package, the tap only shows a toast and starts nothing.
        assertNull(nextStarted());

        install("com.tencent.mm");
        app.call("youmengSdk", "ymTxtShare", "hello");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkShareToOnePlatformSkipsTheBoard() {
        app.call("youmengSdk", "ymInit");
        // qzone is checked against QQ's package, so installing com.tencent.mobileqq flips the
        // answer.
        assertFalse((Boolean) app.call("youmengSdk", "isInstall", "qzone"));
        install("com.tencent.mobileqq");
        assertTrue((Boolean) app.call("youmengSdk", "isInstall", "qzone"));
        app.call("youmengSdk", "ymLinkShare", "https://example.com/a", "title", "text", "https://example.com/t.png", "qq");
        assertNull(ShadowAlertDialog.getLatestDialog());
        Intent sent = nextStarted();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        assertEquals("title", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text extra is the text argument, a newline, then the link; the image URL is not
        // among the extras checked.
        assertEquals("text\nhttps://example.com/a", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wechatLoginEndsInTheErrorCallback() {
        install("com.tencent.mm");
        app.call("youmengSdk", "ymInit");
        app.call("youmengSdk", "ymLoginWX");
        // The error callback takes a single-quoted argument, so only its prefix is checked.
        assertTrue(app.lastJs(), app.lastJs().startsWith("javascript:app.youmeng_loginErrorCallBack('"));
    }
}
