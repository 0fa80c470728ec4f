/*
 * Drives the webViewFragment bridge as page JavaScript would and checks the fragment stack that
 * results: which tagged pages exist, which are visible, their margins and params, and where back
 * leads. createPage takes a URL or a fragment class name, a tag, a JSON param, top and bottom
 * margins, a show flag and a last string. navigateTo shows a page by its tag, and backPage returns
 * to the page shown before the current one. One test repeats these calls after the activity has
 * stopped and its state is saved.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    /** A native page, opened by its class name. */
    public static class NativePage extends CommonFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    private final IndexPage app = new IndexPage();

    /**
     * Null once the page with that tag has been removed.
     */
    private Fragment page(String tag) {
        return app.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Tags come in the fragment manager's order, so the expected lists also check order.
     */
    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            tags.add(fragment.getTag());
        }
        return tags;
    }

    @Test
    public void pageOpensShowsHidesRemovesGoesBackAndCloses() {
        // Opens a with param {"k":1} and margins 10 and 20, then opens b above it; showing b hides
        // a but not index.
        app.call("webViewFragment", "createPage", "index.html", "a", "{\"k\":1}", 10, 20, true, "");
        app.call("webViewFragment", "createPage", "index.html", "b", "", 0, 0, true, "none");
        assertTrue(page("b").isVisible());
        assertFalse(page("a").isVisible());
        assertTrue("index is never hidden", page("index").isVisible());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) page("a").getView().getLayoutParams();
        assertEquals(10, margins.topMargin);
        assertEquals(20, margins.bottomMargin);

        // backPage is called from b's own WebView, as b's page would call it.
        app.call(app.webViewOf("b"), "webViewFragment", "backPage");
        assertTrue(page("a").isVisible());
        // b is removed only once the main looper has advanced 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull("the page gone back from is removed", page("b"));

        // Going to the existing tag a with a new param changes what a's getParam returns.
        app.call("webViewFragment", "navigateTo", "index.html", "a", "{\"k\":2}", "");
        assertEquals("{\"k\":2}", IndexPage.call(app.webViewOf("a"), "webViewFragment", "getParam"));

        app.call("webViewFragment", "createPage", "index.html", "c", "", 0, 0, true, "");
        assertTrue(page("c").isVisible());
        assertFalse(page("a").isVisible());
        app.call("webViewFragment", "hidePage", "c", "none");
        assertFalse(page("c").isVisible());
        app.call("webViewFragment", "removePage", "a", "none");
        assertNull(page("a"));
        // Only index and c remain: b was left by going back, and a was removed.
        assertEquals(List.of("index", "c"), tags());

        app.call("webViewFragment", "closeAllpage", "index");
        assertEquals(List.of("index"), tags());
        app.call("webViewFragment", "closeApp");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void backKeyReachesOnlyTheTopPage() {
        app.call("webViewFragment", "createPage", "index.html", "top", "", 0, 0, true, "");
        // The activity consumes the back key and hands it to the top page's WebView alone.
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        IndexPage.idle();
        assertEquals("javascript:app.setPrarm(\"KEYCODE_BACK\")", shadowOf(app.webViewOf("top")).getLastEvaluatedJavascript());
        assertNotEquals("javascript:app.setPrarm(\"KEYCODE_BACK\")", app.lastJs());
    }

    @Test
    public void backReturnsToThePageItCameFrom() {
        app.call("webViewFragment", "createPage", "index.html", "a", "", 0, 0, true, "");
        app.call("webViewFragment", "createPage", NativePage.class.getName(), "native", "", 0, 0, true, "");
        app.call("webViewFragment", "backPage");
        assertTrue("from a native page", page("a").isVisible());

        app.call("webViewFragment", "createPage", "index.html", "b", "", 0, 0, true, "");
        // A page created with the show flag false stays hidden, and back passes over it to a.
        app.call("webViewFragment", "createPage", "index.html", "hidden", "", 0, 0, false, "");
        app.call("webViewFragment", "backPage");
        assertTrue("past a page created hidden", page("a").isVisible());
        assertFalse(page("hidden").isVisible());

        app.call("webViewFragment", "createPage", "index.html", "c", "", 0, 0, true, "");
        app.call("webViewFragment", "createPage", "index.html", "d", "", 0, 0, true, "");
        // Jumping back to a and then forward to d: back from d goes to a, where d was reached
        // from, not to c.
        app.call("webViewFragment", "navigateTo", "index.html", "a", "", "");
        app.call("webViewFragment", "navigateTo", "index.html", "d", "", "");
        assertTrue(page("d").isVisible());
        app.call("webViewFragment", "backPage");
        assertTrue("after a jump forward past c", page("a").isVisible());
        assertFalse(page("c").isVisible());
    }

    @Test
    public void withNoPageVisibleAPageShowsAndBackDoesNothing() {
        app.call("webViewFragment", "createPage", "index.html", "a", "", 0, 0, true, "");
        app.call("webViewFragment", "hidePage", "a", "none");
        app.call("webViewFragment", "hidePage", "index", "none");
        // With every page hidden, the back key is still consumed and shows nothing; navigateTo can
        // still show a.
        assertTrue(app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        app.call("webViewFragment", "navigateTo", "index.html", "a", "", "");
        assertTrue(page("a").isVisible());
    }

    @Test
    public void thePagesChangeAfterTheStateIsSaved() {
        app.call("webViewFragment", "createPage", "index.html", "a", "{\"k\":1}", 0, 0, true, "");
        app.call("webViewFragment", "createPage", "index.html", "b", "", 0, 0, true, "");
        // Pausing and stopping saves the activity's state; the page calls below must still change
        // the stack.
        app.controller.pause().stop();
        app.call("webViewFragment", "navigateTo", "index.html", "a", "{\"k\":2}", "");
        assertFalse(page("a").isHidden());
        // After the state is saved, the new param is not applied, and a keeps {"k":1}.
        assertEquals("shown with the param it had", "{\"k\":1}", page("a").getArguments().getString("param"));
        app.call("webViewFragment", "backPage");
        assertFalse(page("b").isHidden());
        app.call("webViewFragment", "hidePage", "b", "none");
        assertTrue(page("b").isHidden());
        app.call("webViewFragment", "closeAllpage", "index");
        assertEquals(List.of("index"), tags());
    }

    @Test
    public void nativePageOpensByClassName() {
        // A class name in place of a URL makes createPage build that fragment. The fragment gets
        // the activity as its result listener and the param in its arguments.
        app.call("webViewFragment", "createPage", NativePage.class.getName(), "native", "{}", 0, 0, true, "");
        Fragment fragment = page("native");
        assertTrue(fragment instanceof NativePage);
        assertSame(app.activity, ((NativePage) fragment).resultListener);
        assertEquals("{}", fragment.getArguments().getString("param"));
    }
}
