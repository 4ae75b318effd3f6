/*
 * Stand-in for the Flurry analytics bridge: the analytics SDK can't be had here. It only
 * logs the session opening and closing for sessionContext.
 */
package xdk.flurry;

import android.content.Context;
import android.util.Log;

public class AnalyticXBridge
{
    public static Context sessionContext;

    public static void flurryOnRestartStart()
    {
        Log.d("AnalyticXBridge", "session start " + sessionContext.getPackageName());
    }

    public static void flurryOnEndSession()
    {
        Log.d("AnalyticXBridge", "session end " + sessionContext.getPackageName());
    }
}
