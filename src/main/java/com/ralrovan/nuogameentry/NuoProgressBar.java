/*
 * Wraps a ProgressDialog so other threads can drive it, and most setters post their work through
 * runOnUiThread. The dialog switches between a determinate bar, showing "current/max" and a
 * two-decimal percentage, and an indeterminate spinner with a message. onDestroy clears the
 * running flag and dismisses the dialog. After that, setIndeterminate no longer shows it.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class NuoProgressBar
{
	private static final boolean LOG_ENABLED = false;

	private Activity    mActivity = null;
	private ProgressDialog  mProgressBar = null;
	private int             mMax = 0;
	private int             mCurrPosition = 0;
    /**
     * Atomic because onDestroy sets it on the caller's thread while runnables read it on the UI
     * thread.
     */
    private AtomicBoolean mbRunning = null;
	
	public NuoProgressBar(Activity activity)
	{
		mActivity = activity;		
        mbRunning = new AtomicBoolean(true);
		// Back presses while the dialog is open go to the activity instead of cancelling the
		// dialog.
		mProgressBar = new ProgressDialog(mActivity)
		{
			@Override
			public void onBackPressed()
			{
				mActivity.onBackPressed();
			}
		};
        
        // Let touches outside the dialog pass to the windows behind it
        mProgressBar.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBar.setTitle("ProgressBar");
		mProgressBar.setIcon(NuoBuildConfiguration.app_icon);
	}	
		
	public void onDestroy()
	{
        mbRunning.set(false);
        mProgressBar.dismiss();
	}
	
	/**
	 * min becomes the starting point for incrementProgress, and the dialog shows it as its
	 * progress.
	 */
	public void setMinMax(int min, int max)
	{
		// Fields are stored before posting, so the runnable reads whatever they hold when it runs.
		mCurrPosition = min;
		mMax = max;
		
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
		        mProgressBar.setMax(mMax);
		        mProgressBar.setProgress(mCurrPosition);
		        // The placeholders get progress and max, so 3 of 8 shows "3/8"; with two fraction
		        // digits the percentage reads 37.50%.
		        mProgressBar.setProgressNumberFormat("%1d/%2d");
		        NumberFormat percentFormat = NumberFormat.getPercentInstance();
		        percentFormat.setMinimumFractionDigits(2);     
		        percentFormat.setMaximumFractionDigits(2);
		        mProgressBar.setProgressPercentFormat(percentFormat);
		        mProgressBar.setIndeterminate(false);
			}
		});
	}	
	
	public void setIndeterminate(final String message)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
                // Skipped after onDestroy, so a late call cannot reopen a dismissed dialog.
                if(mbRunning.get())
                {
                    mProgressBar.setIndeterminate(true);
                    // Null formats hide the number and percentage text while the spinner runs.
                    mProgressBar.setProgressNumberFormat(null);
                    mProgressBar.setProgressPercentFormat(null);
                    mProgressBar.setMessage(message);
                    mProgressBar.show();
                }
			}
		});
	}
	
	public void setTitle(final String title)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
		        mProgressBar.setTitle(title);
			}
		});
	}
	
	public void incrementProgress()
	{
		// Runs on the calling thread with no runOnUiThread, and counts up from the min given to
		// setMinMax.
		mCurrPosition++;
		mProgressBar.setProgress(mCurrPosition);
	}
	
	public void setProgress(final int index, final int maximum)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
		        mProgressBar.setMax(maximum);
		        mProgressBar.setProgress(index);
		        mProgressBar.setProgressNumberFormat("%1d/%2d");
		        NumberFormat percentFormat = NumberFormat.getPercentInstance();
		        percentFormat.setMinimumFractionDigits(2);     
		        percentFormat.setMaximumFractionDigits(2);
		        mProgressBar.setProgressPercentFormat(percentFormat);
		        mProgressBar.setIndeterminate(false);
			}
		});
	}
	
	public void show()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mProgressBar.show();
			}
		});
	}
	
	public void hide()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mProgressBar.hide();
			}
		});
	}
}
