/*
 * Single full-screen video player, shown in a black FrameLayout added over the activity content
 * and reached through static methods on the instance in mPlayer. Preparing or playing sets the URL
 * on the UI thread and shows a buffering spinner until the video is prepared. Completion, the back
 * key or a stop hides the frame and signals native code through onPlaybackFinished. Playback
 * errors are reported and retried from the last position up to MAX_PLAY_ATTEMPTS times per URL,
 * after which the player stops. resume rebuilds every view and replaces the old frame. A static
 * call made before onCreate hits a null mPlayer; the NullPointerException is caught and printed,
 * and the queries return false.
 */
package com.ralrovan.game;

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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer
{
	private static final boolean LOG_ENABLED = false;
	private static final boolean CONTROLLER_ENABLED = true;
	/**
	 * Retries allowed per URL; internalPrepare resets the counter, so each new URL gets the full
	 * count.
	 */
	private static final int MAX_PLAY_ATTEMPTS = 3;

	private static VideoPlayer mPlayer = null;
	private static int UI_FLAGS = ListenerSystemUI.FLAGS_DEFAULT;

	private Activity mActivity = null;
	private VideoView mVideoView = null;
	private FrameLayout mMainFrame = null;
	private MediaController mController = null;
	private ProgressDialog mProgressBar = null;

	/**
	 * Retries already used for mURL, compared against MAX_PLAY_ATTEMPTS in internalReattemptPlay.
	 */
	private int mPlayAttempts = 0;
	/**
	 * URL being played, kept so that a retry can set it again.
	 */
	private String mURL = "";



	/**
	 * Builds and attaches the views at once, so the player starts out hidden with its frame
	 * already on screen.
	 */
	private VideoPlayer(Activity activity)
	{
		mPlayer = this;
		mActivity = activity;
		createVideoPlayer();
	}

	private boolean internalIsPlaying()
	{
		return mVideoView.isPlaying();
	}

	private boolean internalIsVisible()
	{
		return mVideoView.getVisibility() == View.VISIBLE;
	}

	private void internalPlay(final String url, final boolean showController, final boolean chromeLess)
	{
		// The body runs on the UI thread; any exception in it is printed and the caller is not
		// told.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					internalPrepare(url, chromeLess);
					mVideoView.start();

					mVideoView.setVisibility(View.VISIBLE);
					mMainFrame.setVisibility(View.VISIBLE);
					// The controller stays hidden unless it was asked for; internalStop hides it
					// again.
					mController.setVisibility(showController ? View.VISIBLE : View.INVISIBLE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void internalPrepare(final String url, final boolean chromeLess)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mProgressBar.show();
				// Resetting the counter here gives each newly prepared URL a fresh set of retries.
				mPlayAttempts = 0;
				mURL = url;

				mVideoView.setVideoURI(Uri.parse(url));
			}
		});
	}

	private boolean internalReattemptPlay()
	{
		boolean result = false;

		// With MAX_PLAY_ATTEMPTS at 3, errors that arrive with counts 0, 1 and 2 each retry and
		// raise the count to 3. The next error stops playback and returns false.
		if (mPlayAttempts >= MAX_PLAY_ATTEMPTS)
		{
			NuoHelpers.reportError(String.format("Playback error: attempted to reconnect %d times, without success: %s\n", MAX_PLAY_ATTEMPTS, mURL), null);
			this.internalStop();
			NuoHelpers.logFunctionName("failed attempt");
		}
		else
		{
			NuoHelpers.logFunctionName("re-attempt");

			try
			{
				mPlayAttempts++;
				// The position is read before the URI is set again and then sought to, so a retry
				// resumes near where the error hit instead of from the start.
				int position = mVideoView.getCurrentPosition();
				mVideoView.setVideoURI(Uri.parse(mURL));
				mVideoView.seekTo(position);
				mProgressBar.show();
				result = true;
			}
			catch (java.lang.IllegalStateException ex)
			{
				// If the retry throws, result stays false.
				NuoHelpers.reportError("Failed to play video:[" + mURL + "] on attempt:[" + mPlayAttempts + "]", ex);
			}
		}

		return result;
	}

	private void internalResume()
	{
		// The dialog is dismissed before createVideoPlayer replaces mProgressBar with a new one,
		// so the old dialog does not stay on screen.
		if (mProgressBar.isShowing()) mProgressBar.dismiss();
		// Rebuilds every view, first removing the old frame from the content root.
		this.createVideoPlayer();
	}

	private void internalStop()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mVideoView.stopPlayback();

				mVideoView.setVisibility(View.INVISIBLE);
				mMainFrame.setVisibility(View.INVISIBLE);
				mController.setVisibility(View.INVISIBLE);
				mController.hide();

				mProgressBar.hide();

				// Native code is told each time playback stops this way: on completion, on the
				// back key, after retries run out, and on the stop at the end of
				// createVideoPlayer.
				onPlaybackFinished();
			}
		});
	}

	private  void internalSuspend()
	{
		mVideoView.suspend();
	}

	public static boolean isPlaying()
	{
		boolean result = false;

		try
		{
			result = mPlayer.internalIsPlaying();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public static boolean isVisible()
	{
		boolean result = false;

		try
		{
			result = mPlayer.internalIsVisible();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public static void onCreate(Activity activity)
	{
		mPlayer = new VideoPlayer(activity);
	}

	private static native void onPlaybackFinished();

	public static void onResume(Activity activity)
	{
		// The activity argument is not used; resume rebuilds with the activity given to onCreate.
		if (mPlayer != null) resume();
	}

	public static void play(String url, boolean showController, boolean chromeLess)
	{
		try
		{
			mPlayer.internalPlay(url, showController, chromeLess);
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void prepare(String url, boolean chromeLess)
	{
		try
		{
			mPlayer.internalPrepare(url, chromeLess);
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void resume()
	{
		try
		{
			mPlayer.internalResume();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void stop()
	{
		try
		{
			mPlayer.internalStop();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void suspend()
	{
		try
		{
			mPlayer.internalSuspend();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
	}



	void createVideoPlayer()
	{
		// Remove existing video player from screen if present:
		if (mMainFrame != null)
		{
			// Only a frame attached directly under the content root is found and removed; the loop
			// ends at the first match.
			ViewGroup rootView = (ViewGroup) mActivity.findViewById(android.R.id.content);
			boolean found = false;

			for (int i = 0; i < rootView.getChildCount() && !found; ++i)
			{
				if (null != rootView.getChildAt(i))
				{
					if (rootView.getChildAt(i) == mMainFrame)
					{
						rootView.removeView(mMainFrame);
						mMainFrame = null;
						found = true;
					}
				}
			}
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		// Create a new container for the newly created video player:
		mMainFrame = new FrameLayout(mActivity);
		mMainFrame.setBackgroundColor(Color.BLACK);

		// Create a new video player:
		mVideoView = new VideoView(mMainFrame.getContext());
		// Places the video surface above the activity's window so that other views do not cover
		// it.
		mVideoView.setZOrderOnTop(true);

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				internalStop();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				String mediaErrorExtra = "NO_INFO";
				String mediaErrorInfo = "NO_INFO";

				// Only the listed codes get names; any other code keeps "NO_INFO", though its
				// number still appears in the report.
				switch (what)
				{
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						mediaErrorInfo = "MEDIA_ERROR_SERVER_DIED";
						break;

					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						mediaErrorInfo = "MEDIA_ERROR_UNKNOWN";
						break;

					default:
						break;
				}

				switch (extra)
				{
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						mediaErrorExtra = "MEDIA_ERROR_MALFORMED";
						break;

					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						mediaErrorExtra = "MEDIA_ERROR_TIMED_OUT";
						break;

					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						mediaErrorExtra = "MEDIA_ERROR_UNSUPPORTED";
						break;

					case MediaPlayer.MEDIA_ERROR_IO:
						mediaErrorExtra = "MEDIA_ERROR_IO";
						break;

					default:
						break;
				}

				NuoHelpers.reportError(String.format("Playback error: %s(%d) - %s(%d) - Play-attempt %d\n", mediaErrorInfo, what, mediaErrorExtra, extra, mPlayAttempts), null);

				// The retry result is returned as "handled". Returning false lets VideoView go on
				// to call the completion listener, which stops playback.
				return internalReattemptPlay();
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// Once the video is prepared, the spinner goes away and the full-screen flags are
				// applied again to both views.
				mProgressBar.hide();
				mMainFrame.setSystemUiVisibility(UI_FLAGS);
				mVideoView.setSystemUiVisibility(UI_FLAGS);
			}
		});

		mVideoView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean result = false;

				// Only a back key-down stops playback and consumes the event; every other key
				// passes through.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
				{
					internalStop();
					result = true;
				}

				return result;
			}
		});

		// Create a new event controller for the newly created video player:
		mController = new MediaController(mMainFrame.getContext());

		// Bind the event controller to the newly created video player:
		//noinspection ConstantConditions
		if (CONTROLLER_ENABLED)
		{
			mVideoView.setMediaController(mController);
		}

		mController.setVisibility(View.INVISIBLE);
		mController.setSystemUiVisibility(UI_FLAGS);

		// Spinner dialog shown while the video buffers.
		mProgressBar = new ProgressDialog(mVideoView.getContext())
		{
			@Override
			public void onBackPressed()
			{
				// Back pressed on the dialog is forwarded to the video view as a back key-down, so
				// the key listener stops playback just as it does when the dialog is not showing.
				KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				mVideoView.dispatchKeyEvent(ev);
			}

			@Override
			protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				setProgressStyle(STYLE_SPINNER);
				setMessage("Buffering Video");
				setIndeterminate(true);
				setProgressNumberFormat("");

				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
				// it.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			}

			@Override
			public void onWindowFocusChanged(boolean hasFocus)
			{
				super.onWindowFocusChanged(hasFocus);
			}

			@Override
			public void show()
			{
				super.show();
			}
		};

		// The frame goes over the existing content at full size and centred; the same params size
		// the video view inside it.
		mActivity.addContentView(mMainFrame, params);

		mMainFrame.addView(mVideoView, params);
		mMainFrame.setSystemUiVisibility(UI_FLAGS);
		mVideoView.setSystemUiVisibility(UI_FLAGS);
		// Hides everything so that a newly built player starts invisible; this also posts
		// onPlaybackFinished.
		internalStop();
	}
}
