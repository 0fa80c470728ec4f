/*
 * Supports checking start-up by hand. It resolves the launcher from the package manager, builds it
 * through the full lifecycle, drains the main looper and dumps the fragment stack to standard
 * output without asserting anything.
 */
package com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app under Robolectric from the manifest's launcher and prints its first screen.
 * Not part of the test suite (its name matches no test pattern); the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Limiting the intent to the app's own package means only its launchers match; get(0)
        // takes the first and throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("launcher: " + launcher.activityInfo.name);
        // The manifest gives only a class name, so the class is loaded by name; that cast is
        // unchecked, hence the suppression.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup drives create, start, resume and visible; the cast to FragmentActivity is needed
        // to reach the support fragment manager.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, main).setup().get();
        // Runs pending main-looper tasks, such as fragment transactions, so the pages exist before
        // they are listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("page tag: " + page.getTag() + (page.isVisible() ? " (shown)" : " (hidden)"));
            if (page.getView() instanceof WebView) {
                WebView webView = (WebView) page.getView();
                System.out.println("  loaded: " + shadowOf(webView).getLastLoadedUrl());
                // Reads the shadow's private javascriptInterfaces map by reflection, so every
                // registered bridge name is listed, not only known ones.
                Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
                System.out.println("  bridges: " + bridges.keySet());
            }
        }
    }
}
