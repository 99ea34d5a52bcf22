/*
 * Checks VideoPlayer on the VideoView that NuoActivityGame puts in the last child of its content
 * view. The steps are: prepare from a thread other than the UI thread, play, recovery from a
 * player error, and completion. It also checks VideoReplay's overlay callback. Engine callbacks
 * are read back from GameHost as text lines. Each step that queues UI work is followed by an idle
 * of the main looper before its checks run.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.android.gms.games.video.Videos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
    @Test
    public void playbackAndItsEndReachTheEngine() throws Exception
    {
        NuoActivityGame game = GameHost.start(new Intent()).get();
        File clip = new File(game.getCacheDir(), "clip.mp4");
        // The file only has to exist; the checks compare only its path.
        Files.write(clip.toPath(), new byte[64]);
        GameHost.takeEngineLines();
        ViewGroup content = game.findViewById(android.R.id.content);
        // Depends on the video container being the last child of the content view and on the
        // VideoView being that container's first child.
        VideoView video = (VideoView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);

        // The engine prepares from its own thread: the spinner and the URI follow on the UI thread.
        FutureTask<Void> engineCall = new FutureTask<>(() -> VideoPlayer.prepare(clip.getPath(), false), null);
        new Thread(engineCall).start();
        // Waits up to 5 s for prepare to return. get rethrows anything prepare threw, and a
        // timeout fails the test.
        engineCall.get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // The progress dialog shown while the clip loads is the latest dialog and is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(clip.getPath(), shadowOf(video).getVideoURIString());

        VideoPlayer.play(clip.getPath(), true, false);
        ShadowLooper.idleMainLooper();
        assertTrue(VideoPlayer.isVisible());
        assertTrue(VideoPlayer.isPlaying());
        assertEquals(clip.getPath(), shadowOf(video).getVideoURIString());
        // Starting playback must not report its end.
        assertFalse(GameHost.takeEngineLines().contains("onPlaybackFinished"));

        // An error 5 s in: the retry reloads the clip and seeks back to where the player was.
        MediaPlayer failed = new MediaPlayer();
        shadowOf(failed).setCurrentPosition(5000);
        // A true return means the listener handled the error itself instead of leaving it to the
        // view.
        assertTrue(shadowOf(video).getOnErrorListener().onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        // The 5000 ms position read from the failed player is applied to the view.
        assertEquals(5000, video.getCurrentPosition());

        // The completion listener is given a null player, so it must not depend on that argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertFalse(VideoPlayer.isVisible());
        assertTrue(GameHost.takeEngineLines().contains("engine: VideoPlayer.onPlaybackFinished()\n"));

        // Any state other than dismissed, here the value just below it, must not notify the
        // engine.
        new VideoReplay().onCaptureOverlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_DISMISSED - 1);
        assertFalse(GameHost.takeEngineLines().contains("onReplayUIDismissed"));
        new VideoReplay().onCaptureOverlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_DISMISSED);
        assertTrue(GameHost.takeEngineLines().contains("engine: VideoReplay.onReplayUIDismissed()\n"));
    }
}
