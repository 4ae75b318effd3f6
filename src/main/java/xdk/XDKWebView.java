/*
 * Shows one WebView over the activity's content and lets the engine veto every navigation through
 * XDKJNIActivity.ContinueBrowsing. Open and CloseWV flip opened at once on the caller's thread.
 * Creating and removing the view is queued on the UI thread, so isOpened can be true before the
 * view exists.
 */
package xdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// A web page shown over the game view; each navigation is offered to the engine first.
public class XDKWebView
{
    private final Activity activity;
    private WebView webView = null;
    private boolean opened = false;

    public XDKWebView(Activity activity)
    {
        this.activity = activity;
    }

    public boolean isOpened()
    {
        return opened;
    }

    public void Open(final String url)
    {
        opened = true;
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String next)
                    {
                        // False lets the WebView load the link itself; true cancels the load and
                        // closes the page.
                        if (XDKJNIActivity.ContinueBrowsing(next))
                            return false;
                        CloseWV();
                        return true;
                    }
                });
                activity.addContentView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.loadUrl(url);
            }
        });
    }

    public void CloseWV()
    {
        opened = false;
        XDKJNIActivity.webview_open = 0;
        activity.runOnUiThread(new Runnable() {
            public void run()
            {
                // These checks let a second close, or a view that was never attached, pass without
                // error.
                if (webView != null && webView.getParent() != null)
                    ((ViewGroup) webView.getParent()).removeView(webView);
                webView = null;
            }
        });
    }

    public void ReturnBack()
    {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
        {
            // The empty URL tells the engine the page is being left, before it closes.
            XDKJNIActivity.ContinueBrowsing("");
            CloseWV();
        }
    }
}
