/*
 * Plays a video full-screen over the activity's content, in a VideoView inside a black
 * FrameLayout. Static methods forward to the one instance held in mPlayer. onCreate must run
 * first; before that, the play, stop, query and suspend methods catch the NullPointerException and
 * do nothing or return false. View work is posted to the UI thread. Completion, Back presses and
 * exhausted retries all end in internalStop, which hides everything and calls the native
 * onPlaybackFinished. Playback errors reload the same URL from the failure position up to
 * MAX_PLAY_ATTEMPTS times.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer
{
	private static final boolean  CONTROLLER_ENABLED = true; // Show a media-controller
	
	private static final boolean  LOG_ENABLED = false; // Show debug logs?
	
	/**
	 * Counts retries, not plays, so one URL may fail four times in total: failures at counts 0, 1
	 * and 2 retry, and the failure at 3 stops.
	 */
	private static final int MAX_PLAY_ATTEMPTS = 3;

	/**
	 * Set by the constructor and again by onCreate; a later onCreate replaces the instance every
	 * static method uses.
	 */
	private static VideoPlayer mPlayer = null;

	/**
	 * Applied to the frame, the video view and the controller, and applied again in onPrepared.
	 */
	private static int      UI_FLAGS = ListenerSystemUI.FLAGS_DEFAULT;

	private Activity      mActivity = null;
	private VideoView       mVideoView = null;
	private FrameLayout     mMainFrame = null;
	private MediaController mController = null;
	private ProgressDialog  mProgressBar = null;
	/**
	 * Reset to 0 by internalPrepare for each new URL and raised by each retry.
	 */
	private int		mPlayAttempts = 0;
	/**
	 * The URL that retries reload; only internalPrepare sets it.
	 */
	private String		mURL = "";

	/**
	 * Reached through internalStop, which createVideoPlayer also calls, so the native side gets
	 * this callback at creation and on each resume as well as when playback ends.
	 */
	private native static void  onPlaybackFinished();

	private VideoPlayer(Activity activity)
	{
		mPlayer = this;
		mActivity = activity;

		createVideoPlayer();
	}

	public static void onCreate(Activity activity)
	{
		mPlayer = new VideoPlayer(activity);
	}

	public static void onResume(Activity activity)
	{
		// Skips the rebuild when onCreate has not run yet.
		if (mPlayer != null) VideoPlayer.resume();
	}

	static public void play(String url, boolean showController, boolean isRawVideo)
	{
		try {
			mPlayer.internalPlay(url, showController, isRawVideo);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	static public void prepare(String url, boolean isRawVideo)
	{
		try {
			mPlayer.internalPrepare(url, isRawVideo);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	static public void stop()
	{
		try {
			mPlayer.internalStop();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	static public boolean isPlaying()
	{
		boolean isPlaying = false;

		try {
			isPlaying = mPlayer.internalIsPlaying();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return isPlaying;
	}

	static public boolean isVisible()
	{
		boolean isVisible = false;

		try {
			isVisible = mPlayer.internalIsVisible();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return isVisible;
	}

	public static void suspend()
	{
		try {
			mPlayer.internalSuspend();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public static void resume()
	{
		try {
			mPlayer.internalResume();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	void createVideoPlayer()
	{
		// On a rebuild the old frame is removed first so that frames don't pile up in the content
		// view; it is removed only if it is still a child there.
		if (mMainFrame != null)
		{
			ViewGroup vg = (ViewGroup)mActivity.findViewById(android.R.id.content);
			for (int i = 0; i < vg.getChildCount(); ++i)
			{
				if (vg.getChildAt(i) == mMainFrame)
				{
					vg.removeView(mMainFrame);
					mMainFrame = null;
					break;
				}
			}
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;

		// Video-main-frame
		mMainFrame = new FrameLayout(mActivity);
		mMainFrame.setBackgroundColor(Color.BLACK);
		{
			mVideoView = new VideoView(mMainFrame.getContext());

			// Note: If streaming-video is below a custom toolbar, and later requires appearing 'above', call ZOrderOnTop
			mVideoView.setZOrderOnTop(true);

			// Create a replay callback for the video player - catches the video completing
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override public void onCompletion(MediaPlayer mp) {
					// Natural completion goes through the same teardown as a stop request.
					internalStop();
				}});
			// Create a replay callback for the video player - catches a video replay error
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override public boolean onError(MediaPlayer mp, int what, int extra) {
					String what_str = "NO_INFO";
					String extra_str = "NO_INFO";

					// Codes not listed keep "NO_INFO", but their numeric values are still logged.
					switch(what)
					{
						case MediaPlayer.MEDIA_ERROR_UNKNOWN: what_str = "MEDIA_ERROR_UNKNOWN"; break;
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED: what_str = "MEDIA_ERROR_SERVER_DIED"; break;
					}
					switch(extra)
					{
						case MediaPlayer.MEDIA_ERROR_IO: extra_str = "MEDIA_ERROR_IO"; break;
						case MediaPlayer.MEDIA_ERROR_MALFORMED: extra_str = "MEDIA_ERROR_MALFORMED"; break;
						case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: extra_str = "MEDIA_ERROR_UNSUPPORTED"; break;
						case MediaPlayer.MEDIA_ERROR_TIMED_OUT: extra_str = "MEDIA_ERROR_TIMED_OUT"; break;
					}
					
					NuoLog.reportError(String.format("Playback error: %s(%d) - %s(%d) - Play-attempt %d\n", 
										what_str, what, extra_str, extra, mPlayAttempts), null);
					
					// true tells MediaPlayer the error was handled, so completion is not reported;
					// false comes back once retries are exhausted or the reload throws.
					return internalReattemptPlay(mp);
				}});
			// Create a replay callback for the video player - catches when the video player actually has the video loaded/ready-to-show
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					// Hides the spinner shown by prepare or by a retry once the video can be
					// displayed.
					mProgressBar.hide();
					mMainFrame.setSystemUiVisibility(UI_FLAGS);
					mVideoView.setSystemUiVisibility(UI_FLAGS);
				}});
			mVideoView.setOnKeyListener(new View.OnKeyListener() {
				@Override public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean handled = false;

					// Only the key-down of Back is consumed; every other key keeps its default
					// handling.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_BACK))
					{
						internalStop();
						handled = true;
					}

					return handled;
				}});

			mController = new MediaController(mMainFrame.getContext());
			
			mVideoView.setMediaController(mController);
			// Starts hidden; internalPlay shows it only when showController is true.
			mController.setVisibility(View.INVISIBLE);
			mController.setSystemUiVisibility(UI_FLAGS);

			mProgressBar = new ProgressDialog(mVideoView.getContext()) {
			@Override
				// Forward back presses to the video view, which stops playback
				public void onBackPressed() {
					// Back on the spinner is re-sent as a Back key-down to the video view, whose
					// key listener stops playback.
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					mVideoView.dispatchKeyEvent(event);
				}
			@Override
				public void onWindowFocusChanged(boolean hasFocus)
				{
					super.onWindowFocusChanged(hasFocus);
				}
			@Override protected void onCreate(Bundle savedInstanceState)
				{
					super.onCreate(savedInstanceState);
					
  					setProgressStyle(ProgressDialog.STYLE_SPINNER);
 					setMessage("Buffering Video");
 					setIndeterminate(true);
 					setProgressNumberFormat("");
					Window window = getWindow();
					// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows
					// behind it.
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				}
			@Override public void show()
				{
					super.show();
				}
			};
		}

		// The frame is layered over the existing content, then the video view is added into it.
		mActivity.addContentView(mMainFrame, lp);
		mMainFrame.addView(mVideoView, lp);
		mMainFrame.setSystemUiVisibility(UI_FLAGS);
		mVideoView.setSystemUiVisibility(UI_FLAGS);

		// Leaves the new views hidden and stopped, which also posts onPlaybackFinished.
		internalStop();
	}

	private void internalPrepare(String url, boolean isRawVideo)
	{
		// The spinner and the URI are set on the UI thread; from the UI thread, as in
		// internalPlay, that happens immediately, before start().
		mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				mProgressBar.show();
				// A new URL gets a fresh retry budget.
				mPlayAttempts = 0;
				mURL = url;
				mVideoView.setVideoURI(Uri.parse(url));
			}});
	}

	private void internalPlay(String url, boolean showController, boolean isRawVideo)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Hidden here, then shown again at once by internalPrepare, so the spinner stays
				// up from here until onPrepared.
				mProgressBar.hide();
				try {
					internalPrepare(url, isRawVideo);
					mVideoView.start();
					mVideoView.setVisibility(View.VISIBLE);
					mMainFrame.setVisibility(View.VISIBLE);
					mController.setVisibility(showController ? View.VISIBLE : View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}

	private void internalStop()
	{
		// Posted, so callbacks and other threads can call it; from the UI thread it runs
		// immediately.
		mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				mVideoView.stopPlayback();
				mVideoView.setVisibility(View.INVISIBLE);
				mMainFrame.setVisibility(View.INVISIBLE);
				mController.setVisibility(View.INVISIBLE);
				mController.hide();
				mProgressBar.hide();

				// Invoke the callback
				onPlaybackFinished();
			}});
	}

	private boolean internalIsVisible()
	{
		// Reflects visibility, not playback: the view stays VISIBLE while buffering and during
		// retries.
		return (mVideoView.getVisibility() == View.VISIBLE);
	}

	private boolean internalIsPlaying()
	{
		return mVideoView.isPlaying();
	}

	private void internalSuspend()
	{
		internalStop();
		// Releases the view's player after the stop; the dialog is dismissed instead of only
		// hidden.
		mVideoView.suspend();

		if (mProgressBar.isShowing())
			mProgressBar.dismiss();
	}

	private void internalResume()
	{
		if (mProgressBar.isShowing())
			mProgressBar.dismiss();

		// Builds fresh views, including a new dialog, so state from before the suspend is not
		// reused.
		createVideoPlayer();
	}
	
	// returns true if successfully reloaded
	private boolean internalReattemptPlay(MediaPlayer mp)
	{
		boolean success = false;
		// With MAX_PLAY_ATTEMPTS 3, a failure at count 3 lands here and ends playback.
		if (mPlayAttempts >= MAX_PLAY_ATTEMPTS)
		{
			NuoLog.reportError(String.format("Playback error: attempted to reconnect %d times, without success: %s\n", MAX_PLAY_ATTEMPTS, mURL), null);
			internalStop();
			NuoLog.logFunctionName("failed attempt");
		}
		else
		{
			NuoLog.logFunctionName("re-attempt");
			try
			{
				++mPlayAttempts;
				
				// Reload the same URL and seek back to the failure point, so a retry continues
				// rather than restarting. The view answers 0 once in its error state, so the
				// position comes from the failed player. start() plays it once it is prepared.
				int lastPos = mp.getCurrentPosition();
				
				mVideoView.setVideoURI(Uri.parse(mURL));
				
				mVideoView.seekTo(lastPos);
				mVideoView.start();
				
				mProgressBar.show();
				
				success = true;
			} catch (IllegalStateException       e) {
				// The count stays raised and false is returned, so the error is reported as
				// unhandled.
				NuoLog.reportError("Failed to play video:["+mURL+"] on attempt:["+mPlayAttempts+"]", e);
			}
		}
		
		return success;
	}
}
