/*
 * Robolectric tests of the device services MainActivity offers the engine: alert dialogs and their
 * answers, music across pause and resume, connection type, device ID and account identity, locale,
 * and the lifecycle hooks for analytics, system UI flags and process exit. Each test starts from
 * GameTest's fresh launch and reads the recorded engine calls from engine.
 */
package xdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

public class DeviceTest extends GameTest
{
    @Test
    public void alertAnswersWithTheButtonPressedOneAtATime()
    {
        activity.OpenAlert("", "Quit?", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // A second OpenAlert while a dialog is showing makes no new one.
        activity.OpenAlert("", "Again?", "Yes", "No");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click runs before the next alert opens.
        shadowOf(Looper.getMainLooper()).idle();
        activity.OpenAlert("", "Sure?", "Yes", "No");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(second).getMessage());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button answers 1 and the negative 0, in the order they were pressed.
        assertEquals(Arrays.asList("AlertAnswer 1", "AlertAnswer 0"), engine);
    }

    @Test
    public void musicPlaysStopsAndComesBackAfterAPause()
    {
        // Robolectric needs media info for a source before a MediaPlayer can prepare; every source
        // here lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.PlayMusic("music.wav", false);
        MediaPlayer player = XDKJNIActivity.s_last_player;
        assertTrue(player.isPlaying());
        assertFalse(player.isLooping());
        // StopMusic releases the player, leaving it in the END state, and forgets it.
        activity.StopMusic();
        assertNull(XDKJNIActivity.s_last_player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        activity.PlayMusic("music.wav", false);
        // Pause drops the player. Resume plays the last music again, now looping, though it was
        // started with looping false.
        controller.pause();
        assertNull(XDKJNIActivity.s_last_player);
        controller.resume();
        assertTrue(XDKJNIActivity.s_last_player.isPlaying());
        assertTrue(XDKJNIActivity.s_last_player.isLooping());
    }

    private void network(int type)
    {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int asyncStatusFromTheEngine() throws InterruptedException
    {
        final int[] status = new int[1];
        // Calls from another thread, as the engine would, then idles the main looper so anything
        // the call posted there runs before the value is read.
        Thread engineThread = new Thread(() -> status[0] = activity.AsyncConnectionStatus("example.com"));
        engineThread.start();
        engineThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return status[0];
    }

    @Test
    public void networkStatusTellsWifiMobileAndNone() throws InterruptedException
    {
        network(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi gives 2, mobile 1, and anything else, ethernet or no network, 0.
        assertEquals(2, activity.ConnectionStatus("example.com"));
        assertEquals(2, asyncStatusFromTheEngine());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, activity.ConnectionStatus("example.com"));
        // The async answer lags one call: right after the switch to mobile it still gives the
        // earlier 2, and the next call gives 1.
        assertEquals(2, asyncStatusFromTheEngine());
        assertEquals(1, asyncStatusFromTheEngine());
        network(ConnectivityManager.TYPE_ETHERNET);
        assertEquals(0, activity.ConnectionStatus("example.com"));
        network(-1);
        assertEquals(0, activity.ConnectionStatus("example.com"));
    }

    @Test
    public void deviceIdIsSavedAndStoreIdentityNamesTheAccount()
    {
        String id = activity.GetDeviceID();
        // The ID is 32 lowercase hex digits, stored in shared preferences under a package-based
        // name and returned again on the next call.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, activity.getSharedPreferences("XDKHWID_com_ixdanix_atlgoogle", Context.MODE_PRIVATE)
                .getString("XDKHWID_com_ixdanix_atlgoogle", null));
        assertEquals(id, activity.GetDeviceID());
        // getUserAuth joins "AID", the package with dots turned into underscores, and the account
        // name; after a launch without an account it is null.
        assertEquals("AIDcom_ixdanix_atlgoogleplayer@example.com", XDKJNIActivity.getUserAuth());
        launch(false);
        assertNull(XDKJNIActivity.getUserAuth());
    }

    @Test
    public void localeIsTheDefault()
    {
        assertEquals("en_US", activity.GetSystemLocaleISO());
    }

    @Test
    public void lifecycleEndsAndResumesTheSessionAndKillsTheProcessOnDestroy()
    {
        controller.pause();
        // Entry 0 is the session start logged at launch, so entry 1 is the end logged by pause.
        assertEquals("session end com.ixdanix.atlgoogle", ShadowLog.getLogsForTag("AnalyticXBridge").get(1).msg);
        XDKJNIActivity.mView.setSystemUiVisibility(0);
        controller.resume();
        // Resume sets the visibility flags back to 1 after the test zeroed them.
        assertEquals(1, XDKJNIActivity.mView.getSystemUiVisibility());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Destroy kills the process; Robolectric only records the kill.
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
