/*
 * Holds the live instance in a static field, set after creation and cleared after destruction, so
 * other code can ask whether this screen exists.
 */
package xdk;

import android.app.Activity;
import android.os.Bundle;

// THIS is the instance while it exists; XDKJNIActivity.onPause keeps the music playing then.
public class XDKWebViewActivity extends Activity
{
    public static XDKWebViewActivity THIS = null;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        THIS = this;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        THIS = null;
    }
}
