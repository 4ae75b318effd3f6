/*
 * Runs the game engine from GL callbacks. The view sets itself as its own renderer, so surface and
 * frame events arrive on the GL thread and become static XDKJNIActivity calls. Each frame first
 * runs the calls queued for the engine, then advances one update.
 */
package xdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The game's GL view and its own renderer: the engine draws each frame on the GL thread.
public class XDKJNIView extends GLSurfaceView implements GLSurfaceView.Renderer
{
    public static XDKJNIActivity main_activity;
    public static AssetManager assetManager;
    /**
     * Static, so it outlasts any one view: a view made after the first init only changes the
     * viewport.
     */
    public static boolean s_initialized = false;

    public XDKJNIView(Context context)
    {
        super(context);
        setRenderer(this);
    }

    public void setStatusBarVisibility(int flags)
    {
        setSystemUiVisibility(flags);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) { }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // The first surface hands the engine its archive and size; later ones only resize it.
        if (!s_initialized)
        {
            XDKJNIActivity.SetMainArchive(XDKJNIActivity.assets_path);
            XDKJNIActivity.init(main_activity, assetManager, width, height);
            s_initialized = true;
        }
        else
            XDKJNIActivity.drive(XDKJNIActivity.CHANGE_VIEWPORT, 0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // Queued calls run first, so this frame's update already sees what they changed.
        XDKJNIActivity.SolveCalls();
        XDKJNIActivity.drive(XDKJNIActivity.UPDATE_FRAME, 0, 0, 0, 0);
    }
}
