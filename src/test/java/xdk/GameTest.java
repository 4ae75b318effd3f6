package xdk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.ixdanix.atlgoogle.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Android does, with a Google account, from a fresh process's state. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What reached the engine stand-in, in order. */
    protected final List<String> engine = ShadowXDKJNIActivity.calls;

    @Before
    public void launchWithAccount()
    {
        launch(true);
    }

    protected void launch(boolean withAccount)
    {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).removeAllAccounts();
        if (withAccount)
            shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
        XDKJNIActivity.user_id = XDKJNIActivity.user_id_request = null;
        XDKJNIView.s_initialized = false;
        XDKJNIActivity.calls.clear();
        XDKJNIActivity.alert_open = false;
        XDKJNIActivity.back_button_pressed = 0;
        ShadowXDKJNIActivity.continueBrowsing = true;
        engine.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Plays the GL host: a surface of this size. */
    protected void surface(int width, int height)
    {
        XDKJNIActivity.mView.onSurfaceChanged(null, width, height);
    }

    /** Plays the GL host: one frame. */
    protected void frame()
    {
        XDKJNIActivity.mView.onDrawFrame(null);
    }
}
