/*
 * Wraps a horizontal ProgressDialog that game code can drive from any thread; most methods post
 * their work to the activity's UI thread with runOnUiThread. The dialog switches between an
 * indeterminate mode that shows a message (setIndeterminate) and a counted mode that shows
 * current/max and a two-decimal percentage (setMinMax, setProgress). mCurrPosition and mMax hold
 * the counted state that setMinMax posts and incrementProgress advances.
 */
package com.ralrovan.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import java.text.NumberFormat;

public class NuoProgressBar {
    private static final boolean LOG_ENABLED = false;

    private Activity mActivity = null;
    private ProgressDialog mProgressBar = null;
    private int mMax = 0;
    /**
     * Counter shared by setMinMax and incrementProgress; setProgress does not change it.
     */
    private int mCurrPosition = 0;


    ///<summary>
    /// Constructor
    ///</summary>
    ///<param name="activity"></param>
    ///<returns></returns>
    public NuoProgressBar(Activity activity) {
        mActivity = activity;
        // Back presses on the dialog are forwarded to the activity's own back handling instead of
        // the dialog's default cancel.
        mProgressBar = new ProgressDialog(activity) {
            @Override
            public void onBackPressed()
            {
                mActivity.onBackPressed();
            }
        };
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog pass through to the window behind
        // it.
        mProgressBar.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressBar.setTitle("ProgressBar");
        mProgressBar.setIcon(R.drawable.app_icon);
    }


    /**
     * hide keeps the dialog object, so show can display it again later; onDestroy is what
     * dismisses it for good.
     */
    public void hide() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mProgressBar.hide();

                if (NuoProgressBar.LOG_ENABLED) { NuoHelpers.log("NuoProgressBar.hide() completed."); }
            }
        }; mActivity.runOnUiThread(r);
    }


    public void incrementProgress() {
        // Unlike the other updates, this runs on the caller's thread rather than being posted. It
        // adds one to the counter, so after setMinMax(4, 10) one call shows 5/10.
        mCurrPosition += 1;

        mProgressBar.setProgress(mCurrPosition);

        if (LOG_ENABLED) { NuoHelpers.log("NuoProgressBar.incrementProgress(): " + String.valueOf(mCurrPosition)); }
    }


    /**
     * Dismisses immediately on the calling thread, without posting to the UI thread.
     */
    public void onDestroy() {
        mProgressBar.dismiss();
    }


    public void setIndeterminate(final String message) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mProgressBar.setIndeterminate(true);
                // Null formats hide the number and percentage text while the bar is indeterminate;
                // setMinMax and setProgress set them again.
                mProgressBar.setProgressNumberFormat(null);
                mProgressBar.setProgressPercentFormat(null);
                mProgressBar.setMessage(message);
                mProgressBar.show();

                if (NuoProgressBar.LOG_ENABLED) {
                    NuoHelpers.log("NuoProgressBar.setIndeterminte() completed.");
                }
            }
        }; mActivity.runOnUiThread(r);

    }


    ///<summary>
    /// Call this to set the min and max values of the progress bar and set it to
    /// a determinate mode.
    ///</summary>
    ///<param name="position"></param>
    ///<param name="max"></param>
    ///<returns></returns>
    public void setMinMax(final int position, final int max) {
        // Stored on the caller's thread; the posted runnable reads mMax and mCurrPosition later,
        // so the last value set wins.
        mCurrPosition = position;
        mMax = max;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mProgressBar.setMax(mMax);
                mProgressBar.setProgress(mCurrPosition);

                // ProgressDialog fills this pattern with progress and max, so position 3 of 10
                // displays as 3/10.
                mProgressBar.setProgressNumberFormat("%1d/%2d");
                // The percent text keeps exactly two decimals, so 3 of 8 shows 37.50%, with symbol
                // placement following the default locale.
                NumberFormat percentageformat = NumberFormat.getPercentInstance();
                percentageformat.setMinimumFractionDigits(2);
                percentageformat.setMaximumFractionDigits(2);
                mProgressBar.setProgressPercentFormat(percentageformat);

                mProgressBar.setIndeterminate(false);
                if (NuoProgressBar.LOG_ENABLED) {
                    NuoHelpers.log("NuoProgressBar.setMinMax() completed.");
                }
            }
        }; mActivity.runOnUiThread(r);
    }


    ///<summary>
    /// Call this to update the progress seen by the user.
    ///</summary>
    ///<param name="position"></param>
    ///<param name="max"></param>
    ///<returns></returns>
    public void setProgress(final int position, final int max) {
        // The arguments are captured and applied directly, so mCurrPosition and mMax keep their
        // old values and a later incrementProgress counts on from those.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mProgressBar.setMax(max);
                mProgressBar.setProgress(position);

                mProgressBar.setProgressNumberFormat("%1d/%2d");
                NumberFormat percentageformat = NumberFormat.getPercentInstance();
                percentageformat.setMinimumFractionDigits(2);
                percentageformat.setMaximumFractionDigits(2);
                mProgressBar.setProgressPercentFormat(percentageformat);

                mProgressBar.setIndeterminate(false);
                if (NuoProgressBar.LOG_ENABLED) { NuoHelpers.log(
                        "NuoProgressBar.setMinMax() completed: " + String.valueOf(position)); }
            }
        }; mActivity.runOnUiThread(r);
    }


    ///<summary>
    /// Call this to set the title of the progress bar.
    ///</summary>
    ///<param name="title"></param>
    ///<returns></returns>
    public void setTitle(final String title) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                mProgressBar.setTitle(title);

                if (NuoProgressBar.LOG_ENABLED) { NuoHelpers.log("NuoProgressBar.setTitle() completed."); }
            }
        };
        mActivity.runOnUiThread(r);
    }


    public void show() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Redisplays the dialog in whatever mode was last set.
                mProgressBar.show();
            }
        }; mActivity.runOnUiThread(r);
    }

}
