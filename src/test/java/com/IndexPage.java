package com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app as it starts (webViewCollector with its index page), and the page's side of the
 * bridges: a test calls a bridge method as the page's JavaScript would.
 */
public class IndexPage {
    /**
     * setup() takes the activity through create, start and resume, so the index page is built.
     */
    public final ActivityController<webViewCollector> controller = Robolectric.buildActivity(webViewCollector.class).setup();
    public final webViewCollector activity = controller.get();
    public final WebView webView;
    /** The page's JavaScript when its last bridge call began, or the last that awaitJs returned. */
    private String seen;

    public IndexPage() {
        // Runs what the activity posted, so the index fragment is in place before it is looked up.
        idle();
        webView = webViewOf("index");
    }

    public WebView webViewOf(String tag) {
        return (WebView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Calls bridge.method(args) on the page's WebView, then runs what it posted to the UI thread. */
    public static Object call(WebView webView, String bridge, String method, Object... args) {
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        try {
            for (Method m : target.getClass().getMethods()) {
                // Takes the first public method with that name and argument count; argument types
                // are not checked.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object result = m.invoke(target, args);
                    // Runs what the call posted to the UI thread before returning.
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reports the bridge method's own exception rather than the reflective wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    public Object call(String bridge, String method, Object... args) {
        // Taken before the call, so an answer given during the call still counts as new.
        seen = lastJs();
        return call(webView, bridge, method, args);
    }

    public String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main looper a task at a time (waiting in real and looper time between them) until
     * the page holds JavaScript that starts with prefix and is new since the page's last bridge
     * call began (an answer may come while the call runs the UI thread) or since the last one
     * this returned, and returns it.
     */
    public String awaitJs(String prefix, long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (true) {
            String js = lastJs();
            // each evaluation is a new string, so identity tells a new one from the one seen
            if (js != seen && js != null && js.startsWith(prefix)) {
                seen = js;
                return js;
            }
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("no " + prefix + " within " + millis + " ms; last: " + js);
            }
            if (main.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // The real sleep lets other threads post, and moving the looper clock brings
                // delayed tasks due.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                // Runs one task at a time, so each answer is checked before a later one replaces
                // it.
                main.runOneTask();
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
