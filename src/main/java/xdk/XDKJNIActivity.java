/*
 * Hosts native code on Android: the activity loads the xdkjni library, hands itself to native
 * code, and then relays touches, keys, gamepad axes and accelerometer readings into it through
 * drive, drivef and SensorEvent. Native code in turn calls public methods here for alerts, web
 * views, browser links, music, store requests, locale, network type and a persisted device ID.
 * Operations queued with AddCall run later, in order, when SolveCalls drains them. Much of the
 * state is static and shared with XDKJNIView, XDKWebView and the store object, and several
 * callbacks depend on fields that onCreate sets up.
 */
package xdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import iap.IAP;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import xdk.flurry.AnalyticXBridge;

public class XDKJNIActivity extends Activity implements SensorEventListener
{
    /**
     * Event codes passed as the first argument of drive and drivef; what the other four arguments
     * carry depends on the code.
     */
    public final static int CHANGE_VIEWPORT = 1;
    public final static int SET_TOUCH = 2;
    public final static int UPDATE_FRAME = 3;
    public final static int REMOVE_TOUCH = 4;
    public final static int STORE_ITEMS = 5;

    public final static int PRESS_KEY = 6;
    public final static int RELEASE_KEY = 7;

    /**
     * Gamepad codes: each NUM code sends an axis count in drive's id argument, and each MOVE code
     * sends the axis values through drivef.
     */
    public final static int AXIS_PAD_MOVE = 9;
    public final static int AXIS_PAD_NUM = 8;
    public final static int AXIS_TRIGGER_MOVE = 11;
    public final static int AXIS_TRIGGER_NUM = 10;

    private static String TAG = "libxdkjni";
    
    private static XDKWebViewActivity mWebViewActivity = null;
    /**
     * Single shared web view, created lazily by OpenWebView and dropped in onPause, so the next
     * OpenWebView after a pause builds a new one.
     */
    private static XDKWebView mWebView = null;
    
    private ConnectivityManager m_Connectivity;
    private SensorManager m_sensor_manager;
    private Sensor m_accelerometer;
    /**
     * Read once in onCreate and not updated anywhere else in this class; onSensorChanged uses it
     * to remap the accelerometer axes.
     */
    private int m_display_rotation;

    public static XDKJNIView mView = null;

    /**
     * Package name given through SetMain; InitFileSystem looks the package up by it, and
     * getUserAuth and DeviceID call replace on it, so it must be non-null before they run.
     */
    public static String activity_path;
    public static String assets_path;
    public static String user_id_request = null;
    public static String user_id = null;

    public static boolean DEBUG = false;
    public static XDKJNIIAP s_iap = null;

    /**
     * Current music player; PlayMusic sets it and StopMusic clears it, and onResume restarts the
     * remembered track only when it is null.
     */
    static MediaPlayer s_last_player = null;

    /**
     * This class only ever sets it to 1, from a Back press while no web view is open.
     */
    public static int back_button_pressed = 0;

    /**
     * True while an alert dialog is showing; OpenAlert posts a new dialog only while it is false.
     */
    public static boolean alert_open = false;
    public String alert_message;
    public String alert_ok_button;
    public String alert_cancel_button;

    /**
     * Cached result of ConnectionStatus, shared across AsyncConnectionStatus calls.
     */
    private static NetworkStatus network_status = null;

    /**
     * OpenWebView sets it to 1; nothing in this class sets it back.
     */
    public static int webview_open = 0;

    /**
     * Asset name of the last track PlayMusic was asked for; StopMusic keeps it, so onResume can
     * start it again.
     */
    public static String s_last_music_resource = null;
    /**
     * Integer entry into native code; for touches the four integers are pointer id, pointer count,
     * x and y, and for keys the id is the key code.
     */
    public static native int drive(int type, int id, int count, int x, int y);
    /**
     * Float entry into native code, used here for the gamepad stick and trigger values.
     */
    public static native int drivef(int type, float x1, float y1, float x2, float y2);

    public static native void init(Activity activity, AssetManager a, int width, int height);
    public static native void storeactivity(Activity activity);
    public static native void SetMainArchive(final String name);
    /**
     * Gets 1 when the alert's positive button is pressed and 0 for the negative one.
     */
    public static native void AlertAnswer(final int answer);
    /**
     * Called with an empty string from onPause when a web view is still open.
     */
    public static native boolean ContinueBrowsing(final String data);
    /**
     * Runs one named operation with string parameters; SolveCalls and XDKJNIIAP.Items2C feed it.
     */
    public static native void ExecuteCall(String op, String[] params);
    /**
     * Receives acceleration already remapped for display rotation and divided by minus standard
     * gravity.
     */
    public static native void SensorEvent(float x, float y, float z);
    
    public void SetMain(String path)
    {
        activity_path = path;
    }
    
    /**
     * Forwards a store request to the object made in onCreate and returns its reply unchanged;
     * with the base XDKJNIIAP.Store, op -100 yields "google" and any other op "0".
     */
    public String iap_store(int op, final String a, final String b, final String c)
    {
        if ( DEBUG )
            Log.d(TAG, "IAPStore " + op);
        String r = s_iap.Store(op, a, b, c);
        if ( DEBUG )
            Log.d(TAG, "IAPStore Res " + r);
        return r;
    }

    @Override
    protected void onCreate(final Bundle icicle)
    {
        Log.d(TAG, "XDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDKXDK");
        
        super.onCreate(icicle);

        if ( DEBUG )
            Log.d(TAG, "IAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAP");
        // The store object exists before the native library loads, so no native call can reach
        // iap_store while s_iap is still null.
        s_iap = new IAP();
        s_iap.onStart(this);
        if ( DEBUG )
            Log.d(TAG, "IAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAPIAP");
                
        // The library must be loaded before storeactivity, the first native call here; calling a
        // native method earlier throws UnsatisfiedLinkError.
        System.loadLibrary("xdkjni");
        Log.d(TAG, "onCreate init");

        storeactivity(this);

        // OpenAlert builds its dialog from XDKJNIView.main_activity, so that static is set here.
        XDKJNIView.main_activity = this;
        XDKJNIView.assetManager = getAssets();
        // Reads activity_path, so SetMain must already have run; if the package is not found it
        // logs and leaves assets_path unchanged.
        InitFileSystem();
     
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        m_display_rotation = display.getRotation();

        m_Connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        m_sensor_manager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The listener is registered here and again in onResume and removed in onPause, so
        // readings stop while the activity is paused.
        m_accelerometer = m_sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        m_sensor_manager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);

        mView = new XDKJNIView(getApplication());
        setContentView( mView );
	
        // The view flag and the window flag both keep the screen from sleeping while the activity
        // is in front.
        mView.setKeepScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // The analytics bridge gets the application context rather than the activity before its
        // session starts.
        AnalyticXBridge.sessionContext = getApplicationContext();
        AnalyticXBridge.flurryOnRestartStart();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(DEBUG)
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The store object gets first look at each result; only results it does not claim go to
        // the default handling.
        if( (s_iap != null) && s_iap.HandleActivityResults(requestCode, resultCode, data) )
        {
            if(DEBUG)
                Log.d(TAG, "onActivityResult handled by IAP.");
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Ends the whole process with v as its exit status, without going through onPause or
     * onDestroy.
     */
    public void Exit(int v)
    {
        Log.d(TAG, "Application EXIT with " + v);
        System.exit(v);
    }    

    @Override
    protected void onPause()
    {
        Log.d(TAG, "XDK PAUSED");

        super.onPause();
        mView.onPause();
        m_sensor_manager.unregisterListener(this);

        // Music is stopped unless XDKWebViewActivity.THIS is set; s_last_music_resource is kept,
        // so onResume can restart the track.
        if (XDKWebViewActivity.THIS == null)
            StopMusic();
              
        AnalyticXBridge.flurryOnEndSession();

        // An open web view first reports the end of browsing to native code with an empty string,
        // then is closed and dropped.
        if( mWebView != null )
        {
            if (mWebView.isOpened())
                ContinueBrowsing("");

            mWebView.CloseWV();
            mWebView = null;
        }
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "XDK RESUMED");

        super.onResume();
        m_sensor_manager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
        
        // Restarts the remembered track only when no player is live, for example after onPause
        // stopped it; it always comes back looping, even if it was first played once.
        if (s_last_music_resource != null && s_last_player == null)
            PlayMusic(s_last_music_resource, true);

        if (mView != null)
        {
            mView.onResume();
            // Dims the system bars each time the activity returns to the front.
            mView.setStatusBarVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        if (s_iap != null)
            s_iap.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kills the process right after the base class tears down, so none of the static state
        // here carries over to a later launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
  
  /**
   * Back steps back inside an open web view; otherwise it only sets back_button_pressed to 1 and
   * does not finish the activity.
   */
  public void _onBackPressed() 
  {
      if( mWebView != null && mWebView.isOpened() )
      {
          mWebView.ReturnBack();
      }
      else
      {
          back_button_pressed = 1;
      }
  }
    
    /**
     * Linear search; an empty array gives false.
     */
    private boolean arrayContain(int[] array, int value)
    {
        for(int i=0; i < array.length; ++i)
              if(array[i] == value) return true;
        return false;
    }
    
    /**
     * Turns joystick move events into native updates: axis counts go through drive and axis values
     * through drivef.
     */
    @Override 
    public boolean dispatchGenericMotionEvent(MotionEvent ev) 
    {
        if ((ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
          ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            InputDevice dev = ev.getDevice();
            // A device or range list that cannot be read hands the event back to the system by
            // returning false.
            if ( dev == null )
                 return false;
                
            List<InputDevice.MotionRange> ranges = dev.getMotionRanges();
            if ( ranges == null )
                return false;
            
            // Two passes over the motion ranges: the first counts the joystick axes to size the
            // array, and the second fills it with their axis ids.
            int num = 0;
            Iterator<InputDevice.MotionRange> iter = ranges.iterator();            
            while(iter.hasNext())
            {
                InputDevice.MotionRange range = iter.next();
                 if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                    num++;
            } 
            if ( num == 0 )
                return false;

            int[] axes = new int[num];
            num = 0;
            iter = ranges.iterator();
            while(iter.hasNext())
            {
                InputDevice.MotionRange range = iter.next();
                if((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                    axes[num++] = range.getAxis();
            }
             
            float pad_x = 0;
            float pad_y = 0;
            float pad_rx = 0;
            float pad_ry = 0;
            float pad_rt = 0;
            float pad_lt = 0;
            
            if( (ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
            {
                // An axis the device lacks is sent as 0.
                if(arrayContain(axes, MotionEvent.AXIS_X)) pad_x = ev.getAxisValue(MotionEvent.AXIS_X);
                if(arrayContain(axes, MotionEvent.AXIS_Y)) pad_y = ev.getAxisValue(MotionEvent.AXIS_Y);
                
                // Z and RZ fill the rx and ry slots passed to drivef.
                if(arrayContain(axes, MotionEvent.AXIS_Z)) pad_rx = ev.getAxisValue(MotionEvent.AXIS_Z);
                if(arrayContain(axes, MotionEvent.AXIS_RZ)) pad_ry = ev.getAxisValue(MotionEvent.AXIS_RZ);
                
                // four pad axes
                drive(AXIS_PAD_NUM, 4, 0, 0, 0);
                
                // GAS fills the right-trigger slot and BRAKE the left-trigger slot.
                if(arrayContain(axes, MotionEvent.AXIS_GAS)) pad_rt = ev.getAxisValue(MotionEvent.AXIS_GAS);
                if(arrayContain(axes, MotionEvent.AXIS_BRAKE)) pad_lt = ev.getAxisValue(MotionEvent.AXIS_BRAKE);
                
                // two trigger axes
                drive(AXIS_TRIGGER_NUM, 2, 0, 0, 0);
            }
            else
            {
                drive(AXIS_PAD_NUM, 0, 0, 0, 0);
                drive(AXIS_TRIGGER_NUM, 0, 0, 0, 0);
            }
            // The sticks go as x1, y1, x2, y2; the triggers go as right then left, with the two
            // unused slots set to zero.
            drivef(AXIS_PAD_MOVE, pad_x, pad_y, pad_rx, pad_ry);
            drivef(AXIS_TRIGGER_MOVE, pad_rt, pad_lt, 0, 0);
            return true;
        }
        // All other generic motion events are reported as consumed without reaching the base
        // class.
        return true;
    }
       
    /**
     * Every key press reaches native code first; Back is then consumed here, and any other key
     * goes on to the base class.
     */
    public boolean onKeyDown (int key, final KeyEvent ev)
    {
        boolean r;
        drive(PRESS_KEY, key, 0, 0, 0);
        if ( key == KeyEvent.KEYCODE_BACK )
        {
            _onBackPressed();
            r = true;
        }
        else
            r = super.onKeyDown(key, ev);
        
        return r;
    }
    
    /**
     * Every release, Back included, goes to native code first and then to the base class.
     */
    public boolean onKeyUp (int key, final KeyEvent ev)
    {
        drive(RELEASE_KEY, key, 0, 0, 0);
        return super.onKeyUp(key, ev);
    }
    
    public void OpenAlert(final String s, String message, String ok_button, String cancel_button)
    {
        // The texts are kept in fields because the runnable reads them later on the UI thread; a
        // call made while a dialog is open still replaces them but shows nothing new.
        alert_message = message;
        alert_ok_button = ok_button;
        alert_cancel_button = cancel_button;
        if ( ! alert_open )
        {
            runOnUiThread(new Runnable(){
                public void run()
                {
                AlertDialog.Builder builder = new AlertDialog.Builder(XDKJNIView.main_activity);
                builder.setMessage(alert_message).setPositiveButton(alert_ok_button, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {
                                AlertAnswer(1);
                                alert_open = false;
                            }});
                builder.setNegativeButton(alert_cancel_button, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id)
                            {
                                AlertAnswer(0);
                                alert_open = false;
                            }});
                // Back and outside touches cannot dismiss the dialog, so it closes only through a
                // button, and each button reports through AlertAnswer and clears alert_open.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                alert_open = true;
                dialog.show();
                } 
            });
        }
    }
  
    /**
     * Events that arrive before XDKJNIView.s_initialized is set are dropped and reported as
     * consumed.
     */
    @Override
    public boolean onTouchEvent (final MotionEvent ev)
    {
        boolean r = true;
        if (XDKJNIView.s_initialized)
        {
            int c = ev.getPointerCount();
            int action = ev.getAction();
            // The pointer index comes from the action's index bits, and the 0xF mask keeps four of
            // them; for example, action 0x0105 (POINTER_DOWN on index 1) gives pi 1.
            int pi = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xF;
        
            switch (action & MotionEvent.ACTION_MASK)
            {
                // For a secondary pointer the index goes as id, with the pointer count and that
                // pointer's coordinates.
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    drive(SET_TOUCH, pi, c, (int)ev.getX(pi), (int)ev.getY(pi));
                }
                break;
            
                case MotionEvent.ACTION_POINTER_UP:
                {
                    drive(REMOVE_TOUCH, pi, c, (int)ev.getX(pi), (int)ev.getY(pi));
                }
                break;

                case MotionEvent.ACTION_MOVE:
                {
                    // Each pointer is re-sent with its id and coordinates, and this case returns
                    // directly rather than reaching the shared call below.
                    for (int i=0; i<c; i++)
                    {
                        int id = ev.getPointerId(i);
                        drive(SET_TOUCH, id, c, (int)ev.getX(i), (int)ev.getY(i));
                    }
                    // no indication which pointer moved, so have to drive all existing pointers as new
                    return super.onTouchEvent(ev);
                }
        
                case MotionEvent.ACTION_DOWN:
                {
                    // For the first touch, pi is 0 because the index bits are clear, and the count
                    // is sent as 1.
                    drive(SET_TOUCH, pi, 1, (int)ev.getX(), (int)ev.getY());
                }
                break;

                case MotionEvent.ACTION_UP:
                {
                    // The last pointer lifting sends a count of -1.
                    drive(REMOVE_TOUCH, pi, -1, (int)ev.getX(), (int)ev.getY());
                }
                break;
            }

            r = super.onTouchEvent(ev);
        }
        return r;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if( !XDKJNIView.s_initialized )
            return;

        // Axes are remapped to follow the display rotation, then divided by minus standard
        // gravity. For example, at ROTATION_0 a raw y of 9.81 becomes x = 9.81, which scales to
        // about -1.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            float acceleration_x, acceleration_y, acceleration_z;
            switch(m_display_rotation)
            {
                case Surface.ROTATION_0:
                    acceleration_x = event.values[1];
                    acceleration_y = -event.values[0];
                    acceleration_z = event.values[2];
                    break;
                case Surface.ROTATION_180:
                    acceleration_x = -event.values[1];
                    acceleration_y = event.values[0];
                    acceleration_z = event.values[2];
                    break;
                case Surface.ROTATION_270:
                    acceleration_x = -event.values[0];
                    acceleration_y = -event.values[1];
                    acceleration_z = event.values[2];
                    break;
                // ROTATION_90 and any other value pass the raw axes through unchanged.
                default:
                    acceleration_x = event.values[0];
                    acceleration_y = event.values[1];
                    acceleration_z = event.values[2];
                    break;
            }
            acceleration_x /= -SensorManager.STANDARD_GRAVITY;
            acceleration_y /= -SensorManager.STANDARD_GRAVITY;
            acceleration_z /= -SensorManager.STANDARD_GRAVITY;
            SensorEvent(acceleration_x, acceleration_y, acceleration_z);
        }
    }

    public String GetSystemLocaleISO()
    {
        // Gives Locale.toString form, with language and country joined by an underscore, for
        // example en_US.
        return Locale.getDefault().toString();
    }

    // screens will be responsible for checking the status
    // and updating the UI if it succeeds or fails.
    public int AsyncConnectionStatus(String host_name)
    {
        // The first call measures synchronously and returns the fresh value. Later calls post a
        // re-check to the UI thread and return the value cached before it, so a change shows up on
        // a following call.
        if(network_status == null)
        {
            network_status = new NetworkStatus();
            network_status.status = ConnectionStatus(host_name);
            return network_status.status;
        }
        else
        {
            runOnUiThread(new Runnable(){
                public void run()
                {
                    network_status.status = ConnectionStatus(host_name);
                }});
        }
        return network_status.status;
    }

    /**
     * Maps the active network to 2 for Wi-Fi, to 1 for mobile, and to 0 when there is no network
     * or it is of another type.
     */
    public int ConnectionStatus(String host_name)
    {
        int XDK_NETWORK_NONE = 0;
        int XDK_NETWORK_SLOW = 1;
        int XDK_NETWORK_FAST = 2;
        NetworkInfo active_network = m_Connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as up.
        if( active_network != null && active_network.isConnectedOrConnecting() )
        {
            switch(active_network.getType())
            {
                case ConnectivityManager.TYPE_WIFI:
                    return XDK_NETWORK_FAST;
                case ConnectivityManager.TYPE_MOBILE:
                    return XDK_NETWORK_SLOW;
                default:
                    return XDK_NETWORK_NONE;
            }
        }
        return XDK_NETWORK_NONE;
    }

    /**
     * Reuses the single web view; a call made while it is already open only logs.
     */
    public void OpenWebView(String url)
    {
        webview_open = 1;
        if( mWebView == null )
            mWebView = new XDKWebView(this);
        
        if( ! mWebView.isOpened() ) 
            mWebView.Open(url);
        else
            Log.d(TAG, "OpenWebView() - already open");    
    }
    
    public void CloseWebView()
    {
        // Closes the view but keeps mWebView, so the next OpenWebView reuses this instance.
        if( mWebView != null )
        {
            mWebView.CloseWV();
        }
    }
 
    public void OpenWebBrowser(final String _url)
    {
        String url = _url;
        if(!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://" + url;
        Uri browse_url = Uri.parse(url);
        if ( DEBUG )
            Log.d(TAG, browse_url.toString());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, browse_url);
        startActivity(browserIntent);
    }
    
    /**
     * One queued operation name with its parameters, in the form ExecuteCall takes.
     */
    public static class Call
    {
        public String op;
        public String[] params;
    };

    /**
     * Queue filled at the back by AddCall and drained from the front by SolveCalls.
     */
    public static List<Call> calls = new ArrayList<Call>();

    /**
     * Copies the arguments into a new array, so later changes to the caller's array do not reach
     * the queued call; no arguments gives an empty array.
     */
    public static void AddCall(String op, String... args)
    {    
        Call cl = new Call();
        cl.op = op;
        String as[] = new String[args.length];
        int c = 0;
        for (String arg : args)
            as[c++] = arg;
        cl.params = as;
        calls.add(cl);
    }
      
    /**
     * Runs queued calls in insertion order and removes each one only after ExecuteCall returns, so
     * a call added during execution runs in the same drain, and a call that throws stays queued.
     */
    public static void SolveCalls()
    {
      while (! calls.isEmpty())
      {
          Call it = calls.get(0);
          // For STORE_ITEMS, the item list, once a query has filled it, is pushed to native code
          // before the call itself.
          if ("STORE_ITEMS".equals(it.op) && XDKJNIIAP.items != null)
              XDKJNIIAP.Items2C();
          ExecuteCall(it.op, it.params);
          calls.remove(0);
      }    
    }

    /**
     * Replaces any current track: it opens the asset by name through a file descriptor, prepares a
     * fresh player synchronously and starts it.
     */
    public void PlayMusic(final String name, boolean loop)
    {
        if( s_last_player != null )
        {
            StopMusic();
        }  
        // The new player and the track name are recorded before the asset is opened; if an
        // IOException occurs, the method returns quietly with no sound.
        MediaPlayer player = s_last_player = new MediaPlayer();
        try
        {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(loop);

            s_last_music_resource = name;

            AssetFileDescriptor afd = getAssets().openFd(name);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            player.prepare();
            player.start();
        }
        catch(IOException ioe)
        {
            return;
        }
    }

    /**
     * Stops and releases the player and clears the reference, but keeps s_last_music_resource.
     */
    public void StopMusic()
    {
        if(s_last_player != null)
        {
            s_last_player.stop();
            s_last_player.release();
            s_last_player = null;
        }
    }
 
    /**
     * Looks up the APK path of the package named in activity_path and stores it in assets_path.
     */
    private void InitFileSystem()
    {
        Log.d(TAG, "INITIALIZE FILE SYSTEM");
        try
        {
            final PackageInfo info = getPackageManager().getPackageInfo(activity_path, 0);
            assets_path = info.applicationInfo.sourceDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.toString());
            return;
        }
    }
    
    /**
     * Builds an id from the package name with dots turned to underscores, between "AID" and
     * user_id; for example, "a.b" and "42" give "AIDa_b42". It returns null while user_id_request
     * is unset or "FAILED", or while user_id is null.
     */
    public static String getUserAuth()
    {
    	if (user_id_request == null || user_id_request.equals("FAILED") || user_id == null)
    		return null;

    	if ( DEBUG )
            Log.d(TAG, "USING STORE ID : "+uniqueID);
    	
    	return "AID"+activity_path.replace(".", "_")+user_id;
    }
    
    /**
     * With isstore it defers to getUserAuth. Otherwise it prefixes the secure ANDROID_ID with
     * "AID", and when a WifiManager exists it puts that string's hash and the Wi-Fi MAC string's
     * hash into the two 64-bit halves of a UUID; without one it appends a random UUID.
     */
    private String generateDeviceId(boolean isstore)
    {
    	if (isstore)
    	{
    		return getUserAuth();
    	}
    	else
    	{
            String android_id= "AID"+Settings.Secure.getString(getContentResolver(),
            		Settings.Secure.ANDROID_ID); 
            WifiManager wifiMan = (WifiManager) getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiMan != null)
            {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                UUID deviceUuid = new UUID( android_id.hashCode(), wifiInf.getMacAddress().hashCode());
                return deviceUuid.toString();
            }
            else
            {
            	return android_id+UUID.randomUUID().toString();
            }
        }
    }

    /**
     * Hex-encodes the MD5 of the string's default-charset bytes as 32 lowercase digits, high
     * nibble first; for example, byte 0xA3 gives "a3". If MD5 is unavailable, the input is
     * returned unchanged.
     */
    private String md5(String s)
    {
        String digest = null;
        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(s.getBytes());
            byte[] digestBytes = m.digest();
            int len = digestBytes.length;
            StringBuffer sb = new StringBuffer(len << 1);

            // Convert the byte array into a hex string.     
            for (int i=0; i<len; i++)
            {
              sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
              sb.append(Character.forDigit(digestBytes[i] & 0xf, 16));
            }
            digest = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            digest = s;
        }
        return digest;
    }

    
    /**
     * Serves as both the preferences file name and the key inside it; DeviceID rebuilds it from
     * activity_path on every call.
     */
    private static String PREF_UNIQUE_ID;
    private static String uniqueID = null;

    /**
     * Returns the in-memory id if one exists, then the stored preference; failing both, it hashes
     * the key plus generateDeviceId(false), saves the result with commit and keeps it until the
     * app's preferences are cleared.
     */
    public synchronized String DeviceID(Context context)
    {
    	PREF_UNIQUE_ID = "XDKHWID_"+activity_path.replace(".", "_"); 
    	
    	if ( DEBUG )
    		Log.d(TAG, "PREF ID : "+PREF_UNIQUE_ID);
    	
        if (uniqueID == null)
        {
        	SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null)
            {
                uniqueID = PREF_UNIQUE_ID+generateDeviceId(false);
            	uniqueID = md5(uniqueID);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
            else
            {
            	if ( DEBUG )
            		Log.d(TAG, "RESTORED PREF ID : "+uniqueID);
            }
        }
        return uniqueID;
    }
    
    public String GetDeviceID()
    {
        // Entry point without arguments; it passes the application context on to DeviceID.
        return DeviceID(getApplicationContext());
    }
    
    /**
     * Mutable holder, so the runnable posted to the UI thread can update the cached status in
     * place.
     */
    private class NetworkStatus
    {
        public int status;
    }
}
