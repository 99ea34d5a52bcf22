/*
 * Drives NuoActivityGame's renderer by hand using GameHost's GL object, then reads back the lines
 * the engine logs for each call. The tests check the order of startup, resize, sensor input, step,
 * suspend/resume and back handling. They also check that a deep link from the start intent arrives
 * later, that a one-time ignored suspend only toggles muting, and that a captured bitmap is shared
 * once.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NuoViewTest
{
    /** Each expected line must follow the one before it in the engine's output. */
    static void assertInOrder(String lines, String... expected)
    {
        // Each search starts where the previous expected line was found, so a line that appears
        // only earlier in the output fails. The failure message prints the whole output.
        int at = 0;
        for (String line : expected) {
            at = lines.indexOf(line, at);
            assertTrue("missing in order: " + line + "\n" + lines, at >= 0);
        }
    }

    @Test
    public void rendererRunsTheEngineLoopUntilBackFinishesTheScreen() throws Exception
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the game starts so that it is present when the game
        // looks for sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<NuoActivityGame> controller = GameHost.start(new Intent().putExtra("deeplink", "game://match/42"));
        NuoActivityGame game = controller.get();
        NuoView.Renderer renderer = GameHost.renderer(game);
        // Discards lines logged during start-up so that the asserts see only the renderer calls
        // below.
        GameHost.takeEngineLines();

        renderer.onSurfaceCreated(GameHost.GL, null);
        renderer.onSurfaceChanged(GameHost.GL, 1280, 720);
        // Once the surface has its first size, the splash view is removed, leaving one child in
        // the frame layout.
        assertEquals("the splash is gone", 1, game.mFrameLayout.getChildCount());
        // A second size change reaches the engine as resize, not as a new startup.
        renderer.onSurfaceChanged(GameHost.GL, 1920, 1080);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0.5f, 9.75f, 0.25f }).build());
        renderer.onDrawFrame(GameHost.GL);
        controller.pause();
        // Waits for the work that pause queued on the GL thread, so suspend() is logged before
        // resume().
        GameHost.awaitGlThread(game.getNuoView());
        controller.resume();
        renderer.onDrawFrame(GameHost.GL);
        game.onBackPressed();
        renderer.onDrawFrame(GameHost.GL);

        assertTrue(game.isFinishing());
        assertEquals(24534, shadowOf(game).getResultCode());
        String lines = GameHost.takeEngineLines();
        // Equal first and last indices mean "startup(" appears at most once; the in-order check
        // below rules out zero.
        assertEquals("one startup", lines.indexOf("startup("), lines.lastIndexOf("startup("));
        // Sensor values are printed with two decimals, so 0.5 becomes 0.50.
        assertInOrder(lines, "startup(1280, 720)", "resize(1920, 1080)", "accelerometerEvent(0.50, 9.75, 0.25)", "step()",
                "suspend()", "resume()", "step()", "backEvent()", "shouldExitMainLoop() = true");
        // The deep link queued in onStart reaches the engine once it runs and is resumed.
        for (int i = 0; i < 20 && !lines.contains("notificationSignal(6, game://match/42"); i++) {
            Thread.sleep(100);
            lines += GameHost.takeEngineLines();
        }
        assertInOrder(lines, "notificationSignal(6, game://match/42, null, null)");
    }

    @Test
    public void anIgnoredSuspendKeepsTheEngineRunningAndOnlyUnmutes() throws Exception
    {
        ActivityController<NuoActivityGame> controller = GameHost.start(new Intent());
        NuoActivityGame game = controller.get();
        NuoView.Renderer renderer = GameHost.renderer(game);
        renderer.onSurfaceChanged(GameHost.GL, 1280, 720);
        renderer.onDrawFrame(GameHost.GL);
        GameHost.takeEngineLines();

        // The next pause should leave the engine running.
        game.getNuoView().setIgnoreSuspendOnce();
        controller.pause();
        GameHost.awaitGlThread(game.getNuoView());
        controller.resume();
        renderer.onDrawFrame(GameHost.GL);

        String lines = GameHost.takeEngineLines();
        // The pause mutes with 1 and the resume unmutes with 0, both before the next step.
        assertInOrder(lines, "muteAudio(1)", "muteAudio(0)", "step()");
        assertFalse(lines, lines.contains("suspend()") || lines.contains("resume()"));
    }

    @Test
    public void aCapturedScreenshotGoesToNuoShareOnceAfterTheNextStep() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        // Without a receiver for an ACTION_SEND image, no chooser would start.
        NuoShareTest.installTarget(game, Intent.ACTION_SEND, "image/*");
        NuoView.Renderer renderer = GameHost.renderer(game);
        renderer.onSurfaceChanged(GameHost.GL, 1280, 720);
        game.getNuoView().setCurrentBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        renderer.onDrawFrame(GameHost.GL);
        // The first frame after the bitmap is set hands it to NuoShare, which starts the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        renderer.onDrawFrame(GameHost.GL);
        // That share uses up the bitmap, so the next frame starts nothing.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
