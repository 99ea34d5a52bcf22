/*
 * Drives a started game activity with touch, keyboard, gamepad, mouse and joystick input and
 * volume changes, and checks the lines the engine records. Before the renderer's surface is sized,
 * touches are swallowed, the volume stays at 1.0 and no event line is logged; once it is sized,
 * each call must show up in the engine log in the asserted order, ending with the pause muting
 * audio. The two helpers build events with a chosen source, so the activity can route each one by
 * device type.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NuoActivityGameTest
{
    /**
     * Builds a one-pointer event at (x, y) with one extra axis set to value, the primary button
     * held and the given source, timed 100 ms; the source decides which engine call the activity
     * makes.
     */
    private static MotionEvent motion(int action, int source, float x, float y, int axis, float value)
    {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        properties[0].id = 0;
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(axis, value);
        return MotionEvent.obtain(0, 100, action, 1, properties, coords, 0, MotionEvent.BUTTON_PRIMARY, 1, 1, 0, 0, source, 0);
    }

    /**
     * The scan code is what keyboard events are logged with, as keyDownEvent(30) below shows; the
     * key code alone would not match.
     */
    private static KeyEvent key(int action, int keyCode, int scanCode, int source)
    {
        return new KeyEvent(0, 0, action, keyCode, 0, 0, 0, scanCode, 0, source);
    }

    @Test
    public void inputReachesTheEngineOnceItRuns() throws Exception
    {
        ActivityController<NuoActivityGame> controller = GameHost.start(new Intent());
        NuoActivityGame game = controller.get();
        // Drains the lines logged while starting, so the later checks see only what this test
        // causes.
        GameHost.takeEngineLines();
        // Before startup a touch is swallowed and the volume is fixed.
        assertTrue(game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        game.setVolume(0.5f);
        assertEquals(1.0f, game.getVolume(), 0.0f);
        assertFalse(GameHost.takeEngineLines().contains("Event("));

        // Sizing the surface is the point after which the same touch and volume calls reach the
        // engine.
        GameHost.renderer(game).onSurfaceChanged(GameHost.GL, 1280, 720);
        // Two taps 100 ms apart, each a down and an up 50 ms later at the same spot, giving the
        // three touchEvent lines expected below.
        for (long at : new long[] { 0, 100 }) {
            game.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 20, 0));
            game.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 20, 0));
        }
        game.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 30, InputDevice.SOURCE_KEYBOARD));
        game.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 30, InputDevice.SOURCE_KEYBOARD));
        // Gamepad buttons are logged for pad 0 rather than as keyboard scan codes, one line per
        // button.
        game.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 304, InputDevice.SOURCE_GAMEPAD));
        game.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 305, InputDevice.SOURCE_GAMEPAD));
        // The hover move with the primary button held yields the mouseEvent line; the scroll with
        // AXIS_VSCROLL at -1 yields scrollWheelEvent(0.00, -1.00).
        game.onGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 30, 40, MotionEvent.AXIS_VSCROLL, 0));
        game.onGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 30, 40, MotionEvent.AXIS_VSCROLL, -1));
        // A pad whose stick has an X axis; its hat is pushed left.
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("pad");
        // addMotionRange is not public, so it is reached by reflection to give the pad an X range
        // of -1 to 1 for joystick input.
        Method addMotionRange = InputDevice.class.getDeclaredMethod("addMotionRange",
                int.class, int.class, float.class, float.class, float.class, float.class, float.class);
        addMotionRange.setAccessible(true);
        addMotionRange.invoke(pad, MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        // Stick X at 0.75 and hat X at -1: the hat shows up as a button-down line and the stick as
        // gamepadAnalogChanged(0, 0, 0.75).
        MotionEvent stick = motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0.75f, 0, MotionEvent.AXIS_HAT_X, -1);
        ((ShadowInputEvent) Shadow.extract(stick)).setDevice(pad);
        game.onGenericMotionEvent(stick);
        // Now that the engine runs, a volume change is passed on as setSoundVolume(0.25) and read
        // back.
        game.setVolume(0.25f);
        assertEquals(0.25f, game.getVolume(), 0.0f);
        // Releasing Escape is logged as backEvent().
        game.onKeyUp(KeyEvent.KEYCODE_ESCAPE, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 1, InputDevice.SOURCE_KEYBOARD));
        // Pausing the activity mutes audio, the last expected line.
        controller.pause();

        NuoViewTest.assertInOrder(GameHost.takeEngineLines(),
                "touchEvent(0, 0, 0, 10.0, 20.0)", "touchEvent(0, 2, 0, 10.0, 20.0)", "touchEvent(0, 0, 1, 10.0, 20.0)",
                "keyDownEvent(30)", "keyUpEvent(30)", "gamepadButtonDownEvent(0, 96)", "gamepadButtonDownEvent(0, 97)",
                "mouseEvent(0, 1, 0, 30.0, 40.0, 1, 0, 0)", "scrollWheelEvent(0.00, -1.00)",
                "gamepadButtonDownEvent(0, 21)", "gamepadAnalogChanged(0, 0, 0.75)", "setSoundVolume(0.25)",
                "backEvent()", "muteAudio(1)");
    }
}
