/*
 * Tests the in-game web page through MainActivity: opening it over the game view, asking the
 * engine at each navigation, and closing it by call, by the back key and by pause. It also covers
 * handing URLs to an outside browser. shown() finds the page by scanning the content view's
 * children.
 */
package xdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;

public class WebViewTest extends GameTest
{
    /** The web view shown over the game, or null. */
    private WebView shown()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof WebView)
                return (WebView) content.getChildAt(i);
        return null;
    }

    @Test
    public void openShowsThePageOnceAndAsksTheEngineAtEachNavigation()
    {
        activity.OpenWebView("http://example.com/a");
        WebView page = shown();
        assertEquals(1, XDKJNIActivity.webview_open);
        assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());
        // A second open while a page is shown is ignored: same view, same URL.
        activity.OpenWebView("http://example.com/other");
        assertEquals(page, shown());
        assertEquals("http://example.com/a", shadowOf(page).getLastLoadedUrl());

        // Calling the client directly plays a link click. While the engine allows browsing, false
        // lets the page load it.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/b"));
        assertEquals(page, shown());
        ShadowXDKJNIActivity.continueBrowsing = false;
        // Once the engine refuses, the click is taken over, the page closes and webview_open drops
        // to 0.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/c"));
        assertEquals(Arrays.asList("ContinueBrowsing http://example.com/b", "ContinueBrowsing http://example.com/c"), engine);
        assertNull(shown());
        assertEquals(0, XDKJNIActivity.webview_open);
    }

    @Test
    public void closeWebViewClosesIt()
    {
        activity.OpenWebView("http://example.com/a");
        activity.CloseWebView();
        assertNull(shown());
        assertEquals(0, XDKJNIActivity.webview_open);
    }

    @Test
    public void backGoesBackInThePageThenCloses()
    {
        activity.OpenWebView("http://example.com/a");
        shadowOf(shown()).setCanGoBack(true);
        // With history, back goes back in the page, is still reported to the engine as key 4, and
        // is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(shown()).getGoBackInvocations());
        shadowOf(shown()).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("drive 6 4 0 0 0", "drive 6 4 0 0 0", "ContinueBrowsing "), engine);
        assertNull(shown());
        // Back presses taken by the page are not counted in back_button_pressed.
        assertEquals(0, XDKJNIActivity.back_button_pressed);
    }

    @Test
    public void pauseReportsEmptyAndDropsTheWebView()
    {
        activity.OpenWebView("http://example.com/a");
        WebView page = shown();
        // Pause tells the engine an empty URL and closes the page; after resume, a new open builds
        // a new WebView.
        controller.pause();
        assertEquals(Arrays.asList("ContinueBrowsing "), engine);
        assertNull(shown());
        controller.resume();
        activity.OpenWebView("http://example.com/a");
        assertNotSame(page, shown());
    }

    @Test
    public void browserOpensTheUrlWithAScheme()
    {
        activity.OpenWebBrowser("example.com");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com", started.getDataString());
        activity.OpenWebBrowser("https://example.com/x");
        assertEquals("https://example.com/x", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
