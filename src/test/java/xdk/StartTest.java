/*
 * Checks what launching MainActivity sets up before any GL callback. It then checks the order of
 * engine calls once the host delivers surfaces and frames.
 */
package xdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import iap.IAP;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTest
{
    @Test
    public void startHandsTheEngineTheActivityAndShowsTheGameView()
    {
        assertEquals("com.ixdanix.atlgoogle", XDKJNIActivity.activity_path);
        assertTrue(XDKJNIActivity.s_iap instanceof IAP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("player@example.com", XDKJNIActivity.user_id);
        // During launch the engine only hears the activity's class name; everything else waits for
        // the first surface.
        assertEquals(Arrays.asList("storeactivity MainActivity"), launchCalls);
        // The archive given to the engine is the app's own package file, which must exist on disk.
        assertEquals(activity.getPackageCodePath(), XDKJNIActivity.assets_path);
        assertTrue(new File(XDKJNIActivity.assets_path).isFile());
        assertSame(XDKJNIActivity.mView, shadowOf(activity).getContentView());
        assertTrue(XDKJNIActivity.mView.getKeepScreenOn());
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(activity, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertEquals("session start com.ixdanix.atlgoogle", ShadowLog.getLogsForTag("AnalyticXBridge").get(0).msg);
    }

    @Test
    public void framesInitializeTheEngineThenDeliverQueuedCallsInOrder()
    {
        // A call queued before the engine starts waits. The first surface runs SetMainArchive and
        // init, and only the next frame runs FIRST and then SECOND, ahead of the frame update,
        // kind 3.
        XDKJNIActivity.AddCall("FIRST", "a", "b");
        surface(800, 480);
        assertTrue(XDKJNIView.s_initialized);
        XDKJNIActivity.AddCall("SECOND");
        frame();
        // With the engine running, a new surface becomes a viewport change, kind 1, with the new
        // width and height last.
        surface(480, 800);
        assertEquals(Arrays.asList(
                "SetMainArchive " + XDKJNIActivity.assets_path,
                "init MainActivity AssetManager 800 480",
                "ExecuteCall FIRST [a, b]",
                "ExecuteCall SECOND []",
                "drive 3 0 0 0 0",
                "drive 1 0 0 480 800"), engine);
        // Calls that have run are removed from the queue.
        assertTrue(XDKJNIActivity.calls.isEmpty());
    }
}
