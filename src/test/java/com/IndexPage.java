package com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app as it starts (webViewCollector with its index page), and the page's side of the
 * bridges: a test calls a bridge method as the page's JavaScript would.
 */
public class IndexPage {
    public final webViewCollector activity = Robolectric.setupActivity(webViewCollector.class);
    public final WebView webView;

    public IndexPage() {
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
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object result = m.invoke(target, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    public Object call(String bridge, String method, Object... args) {
        return call(webView, bridge, method, args);
    }

    public String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits (real and looper time) until the page's last evaluated JavaScript starts with prefix. */
    public String awaitJs(String prefix, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            String js = lastJs();
            if (js != null && js.startsWith(prefix)) {
                return js;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        throw new AssertionError("no " + prefix + " within " + millis + " ms; last: " + lastJs());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
