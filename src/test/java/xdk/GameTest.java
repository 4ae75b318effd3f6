/*
 * Base for the Robolectric tests. Before each test it resets the static state kept by
 * XDKJNIActivity, XDKJNIView and XDKJNIIAP, then builds MainActivity through its full start. What
 * the engine heard is split into the launch's calls and the test's own. surface and frame replay
 * the GL callbacks on the test thread, since no GL thread runs here.
 */
package xdk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ixdanix.atlgoogle.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MainActivity as Android does, on a device with a Google account and an
 * accelerometer, from a fresh process's state:
 * Android kills the process when the activity is destroyed, Robolectric keeps the statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What reached the engine stand-in since the launch, in order. */
    protected final List<String> engine = ShadowXDKJNIActivity.calls;
    /** What reached it during the launch. */
    protected List<String> launchCalls;

    @Before
    public void launchWithAccount()
    {
        launch(true);
    }

    protected void launch(boolean withAccount)
    {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Accounts and sensors belong to the application, which outlives launches. So the account
        // is reset every time, while the accelerometer is added only once.
        shadowOf(accounts).removeAllAccounts();
        if (withAccount)
            shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        XDKJNIActivity.user_id = XDKJNIActivity.user_id_request = null;
        XDKJNIView.s_initialized = false;
        XDKJNIActivity.calls.clear();
        XDKJNIIAP.items = null;
        XDKJNIActivity.alert_open = false;
        XDKJNIActivity.back_button_pressed = 0;
        XDKJNIActivity.s_last_player = null;
        XDKJNIActivity.s_last_music_resource = null;
        // These three statics are set through reflection rather than directly.
        for (String field : new String[] { "mWebView", "network_status", "uniqueID" })
            ReflectionHelpers.setStaticField(XDKJNIActivity.class, field, null);
        ShadowXDKJNIActivity.continueBrowsing = true;
        // engine is the shadow's own list, so clearing it also clears the record.
        engine.clear();
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when the test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Copied before clearing, because the same list goes on to collect the test's own calls.
        launchCalls = new ArrayList<String>(engine);
        engine.clear();
    }

    /** Plays the GL host: a surface of this size. */
    protected void surface(int width, int height)
    {
        // A null GL10 is enough, since XDKJNIView never reads it.
        XDKJNIActivity.mView.onSurfaceChanged(null, width, height);
    }

    /** Plays the GL host: one frame. */
    protected void frame()
    {
        XDKJNIActivity.mView.onDrawFrame(null);
    }
}
