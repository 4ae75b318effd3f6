/*
 * Stand-in for the native engine library xdkjni, which is a host and is not rebuilt here:
 * a Robolectric shadow of XDKJNIActivity's nine native methods. It records each call, in
 * order, as one line ("name arg arg ...") in calls, and prints it.
 */
package xdk;

import android.app.Activity;
import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(XDKJNIActivity.class)
public class ShadowXDKJNIActivity extends ShadowActivity
{
    /**
     * Static and never cleared here, so earlier calls stay until the caller empties it.
     */
    public static final List<String> calls = new ArrayList<String>();
    /** What ContinueBrowsing answers. */
    public static boolean continueBrowsing = true;

    /**
     * Instead of native code running, an Activity or AssetManager is logged by class name only and
     * a String array by its elements.
     */
    private static void record(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args)
            line.append(' ').append(arg instanceof String[] ? Arrays.toString((String[]) arg)
                    : arg instanceof Activity || arg instanceof AssetManager ? arg.getClass().getSimpleName()
                    : String.valueOf(arg));
        calls.add(line.toString());
        System.out.println("xdkjni: " + line);
    }

    @Implementation
    protected static int drive(int type, int id, int count, int x, int y)
    {
        record("drive", type, id, count, x, y);
        return 0;
    }

    @Implementation
    protected static int drivef(int type, float x1, float y1, float x2, float y2)
    {
        record("drivef", type, x1, y1, x2, y2);
        return 0;
    }

    @Implementation
    protected static void init(Activity activity, AssetManager a, int width, int height)
    {
        record("init", activity, a, width, height);
    }

    @Implementation
    protected static void storeactivity(Activity activity)
    {
        record("storeactivity", activity);
    }

    @Implementation
    protected static void SetMainArchive(String name)
    {
        record("SetMainArchive", name);
    }

    @Implementation
    protected static void AlertAnswer(int answer)
    {
        record("AlertAnswer", answer);
    }

    @Implementation
    protected static boolean ContinueBrowsing(String data)
    {
        record("ContinueBrowsing", data);
        return continueBrowsing;
    }

    @Implementation
    protected static void ExecuteCall(String op, String[] params)
    {
        record("ExecuteCall", op, params);
    }

    @Implementation
    protected static void SensorEvent(float x, float y, float z)
    {
        record("SensorEvent", x, y, z);
    }
}
