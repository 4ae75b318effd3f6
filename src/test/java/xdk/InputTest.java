/*
 * Tests how MainActivity turns touches, keys, joystick motion and accelerometer samples into
 * engine calls. They are read back as "drive" and "drivef" lines whose first number is the event
 * kind. Touch and sensor input are dropped until the first surface starts the engine, which the
 * tests show by sending one event before surface() and one after.
 */
package xdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputEvent;

public class InputTest extends GameTest
{
    /**
     * Builds a MotionEvent with one pointer per id, pointer i taking its coordinates from
     * points[i]. The pointer count follows ids, so points needs at least as many rows.
     */
    private static MotionEvent touch(int action, float[][] points, int... ids)
    {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Meta state, button state, device, edge flags, source and flags are all 0, with precision
        // 1 by 1.
        return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheEngineOnceItIsInitialized()
    {
        float[][] one = { { 10, 20 } };
        float[][] two = { { 10, 20 }, { 30, 40 } };
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, one, 0));
        assertTrue(engine.isEmpty());
        surface(800, 480);
        engine.clear();
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, one, 0));
        // The action index bits pick pointer 1, id 3, as the one going down.
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two, 0, 3));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, two, 0, 3));
        activity.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two, 0, 3));
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, one, 0));
        // Each line is kind, a pointer number, a count, x and y. Downs and moves use kind 2 and
        // ups kind 4. The pointer down and pointer up carry the action index 1, while the move
        // sends a line per pointer with ids 0 and 3. The count is 1 then 2 while pointers are
        // added, stays 2 on the pointer up, and is -1 when the last pointer lifts.
        assertEquals(Arrays.asList(
                "drive 2 0 1 10 20",
                "drive 2 1 2 30 40",
                "drive 2 0 2 10 20",
                "drive 2 3 2 30 40",
                "drive 4 1 2 30 40",
                "drive 4 0 -1 10 20"), engine);
    }

    @Test
    public void keysArePressedAndReleasedAndBackIsConsumed()
    {
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Back is consumed, still reaches the engine as a key press, and is counted in
        // back_button_pressed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Kind 6 is a press and 7 a release; the second number is the Android key code, 29 for A
        // and 4 for back.
        assertEquals(Arrays.asList("drive 6 29 0 0 0", "drive 7 29 0 0 0", "drive 6 4 0 0 0"), engine);
        assertEquals(1, XDKJNIActivity.back_button_pressed);
    }

    @Test
    public void joystickMovesDriveAxisCountsThenValues()
    {
        InputDevice.Builder pad = new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK);
        // Only these five axes get a motion range; BRAKE is set on the event below without one.
        for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_GAS })
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        float[] values = { 0.5f, -0.5f, 0.25f, 0.75f, 1f, 0.5f };
        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE };
        for (int i = 0; i < axes.length; i++)
            coords[0].setAxisValue(axes[i], values[i]);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(move)).setDevice(pad.build());
        // The shadow was handed the pad directly, so the event's device has these ranges; the
        // handled joystick motion returns true.
        assertTrue(activity.dispatchGenericMotionEvent(move));
        // Kind 8 announces 4 axes and kind 9 gives their values in X, Y, Z, RZ order. Kind 10
        // announces 2, and kind 11 gives GAS as 1.0 and zeros after it, so BRAKE's 0.5 does not
        // appear.
        assertEquals(Arrays.asList(
                "drive 8 4 0 0 0",
                "drive 10 2 0 0 0",
                "drivef 9 0.5 -0.5 0.25 0.75",
                "drivef 11 1.0 0.0 0.0 0.0"), engine);
    }

    @Test
    public void accelerometerReachesTheEngineInGOnceItIsInitialized()
    {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Samples are in m/s², and 9.80665 is standard gravity, so this is 2 g, 1 g, 1 g.
        float[] sample = { 2 * 9.80665f, 9.80665f, 9.80665f };
        activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, sample).build());
        assertTrue(engine.isEmpty());
        surface(800, 480);
        engine.clear();
        activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, sample).build());
        // The engine gets g units with axes remapped: (2, 1, 1) arrives as (-1, 2, -1), that is
        // -y, x, -z.
        assertEquals(Arrays.asList("SensorEvent -1.0 2.0 -1.0"), engine);
        controller.pause();
        // Pause unregisters the listener, and resume registers it again for the accelerometer.
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
    }
}
