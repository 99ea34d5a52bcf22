/*
 * Startup activity that shows a splash screen and walks the user through a fixed chain of steps:
 * license check, system write-settings, runtime permissions, asset check, and then the game.
 * onCreate starts the chain by asking Checker for a license, and onLicenseCheck either closes the
 * activity or moves on to checkPermissions. Each permission step shows a dialog that can't be
 * cancelled. Its outcome comes back through onActivityResult (codes 3 and 4) or
 * onRequestPermissionsResult, and both re-enter the checks. Once everything is granted,
 * checkAssets starts either the asset installer (request code 1) or the game (request code 2), and
 * onActivityResult decides whether to launch the game next or close. The back button is ignored,
 * so the dialog buttons and child activity results are the only ways forward or out.
 */
package com.ralrovan.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.ralrovan.game.Licensing.Checker;

import java.util.ArrayList;

public class NuoActivityLauncher extends Activity implements Checker.LicenseCallback
{
	/**
	 * Request code for the system write-settings screen; when that screen returns,
	 * onActivityResult calls checkPermissions again.
	 */
	public final static int WRITE_SETTINGS_REQUEST_CODE = 3;
	/**
	 * Request code for the app settings screen opened after a permanent denial; onActivityResult
	 * handles it the same way as the write-settings code.
	 */
	public final static int APP_SETTINGS_REQUEST_CODE = 4;
	public final static boolean FAKE_INSTALL = false;
	public final static boolean LOG_ENABLED = false;
	/**
	 * Shared-preferences key holding the installed asset revision; isAssetCurrent reads it and
	 * treats a missing value as 0.
	 */
	public final static String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";

	/**
	 * The result comes back to onActivityResult as request code 1: RESULT_OK launches the game and
	 * RESULT_CANCELED reports an error and closes the launcher.
	 */
	private void LaunchAssetInstallerActivity()
	{
		Intent launchIntent = new Intent(this, NuoActivityInstallAssets.class);
		int requestCode = 1;
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(launchIntent, requestCode);
	}

	/**
	 * Starts the game as request code 2; if starting it throws, the error is logged and the
	 * process exits with status 1 so it doesn't sit on the splash screen.
	 */
	private void LaunchGame()
	{
		try
		{
			Intent launchIntent = new Intent(this, NuoActivityGame.class);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(launchIntent, 2);
		}
		catch(Exception e)
		{
			Log.e("NUO", e.getMessage());
			System.exit(1);
		}
	}

	void CloseActivity()
	{
		finish();
	}

	/**
	 * Has three outcomes in this order: stale assets send the user to the installer; current
	 * assets with a readable data path start the game; otherwise a dialog whose only button
	 * finishes the activity.
	 */
	private void checkAssets()
    {
		if(!isAssetCurrent())
		{
			LaunchAssetInstallerActivity();
		}
		else if(FileSystem.isDataPathAccessible(this))
		{
			LaunchGame();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_icon);
			builder.setMessage(getString(R.string.launcher_game_data_not_found));
			// Captured because inside the anonymous listener `this` refers to the listener, not
			// the activity.
			final Activity activity = this;
			builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			});
			// The dialog can't be cancelled, so back or an outside tap can't dismiss it and leave
			// the user on the splash screen with nothing to press.
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
    }

	//
	// Request required permissions
	private void checkPermissions()
	{
		// Write-settings is checked before runtime permissions, and the runtime-permission dialog
		// appears only once write-settings is granted. Because each request's answer comes back
		// here, the user is taken through the two steps one at a time.
		boolean canWriteSystemSettings = NuoRuntimePermissions.hasSystemWriteSettings();
		// Final so the OK listener below can pass the same list to requestPermissions.
		final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingPermissions();

		if(canWriteSystemSettings && missingPermissions.isEmpty())
		{
			checkAssets();
		}
		else if(!canWriteSystemSettings)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(getString(R.string.launcher_write_settings_title));
			builder.setMessage(getString(R.string.launcher_write_settings_explanation));
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The settings screen returns to onActivityResult with code 3, which re-runs
					// this method and re-reads the real state.
					NuoRuntimePermissions.requestSystemWriteSettings(WRITE_SETTINGS_REQUEST_CODE);
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.app_icon);
			builder.setTitle(getString(R.string.launcher_permissions_title));
			builder.setMessage(
					NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_explanation), missingPermissions)
			);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					NuoRuntimePermissions.requestPermissions(missingPermissions);
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

    /**
     * A revision that was never stored reads as 0, so a fresh install counts as current only if
     * getRevisionNumber returns 0 or less. Example: stored 5 and required 6 gives false, which
     * starts the installer.
     */
    private boolean isAssetCurrent()
    {
        int revision = PreferenceManager.getDefaultSharedPreferences(this).getInt(PREFERENCE_ASSET_REVISION, 0);
		return revision >= NuoHelpers.getRevisionNumber();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes are 1 for the installer, 2 for the game, and 3 and 4 for the two settings
		// screens; other codes are ignored.
		switch(requestCode)
		{
			case 1:
				try
				{
					// Installer results other than OK and CANCELED do nothing, so the launcher
					// stays on its splash screen.
					if(resultCode == RESULT_OK)
					{
						LaunchGame();
					}
					else if(resultCode == RESULT_CANCELED)
					{
						NuoHelpers.reportError("Failed to complete Vainglory installation.", null);
						CloseActivity();
					}
				}
				catch(Exception e)
				{
					NuoHelpers.reportError("activityResult error", e);
				}
				break;
			case 2:
				try
				{
					// Result code used by the game activity to request exit
					if(resultCode == NuoActivityGame.RESULT_CLOSED)
					{
						CloseActivity();
					}
					else if (resultCode == RESULT_OK)
					{
						// For OK, FIRST_USER and CANCELED the launcher only reports the code and
						// stays open; only RESULT_CLOSED finishes it.
						NuoHelpers.reportError("NuoActivityGame onActivityResult RESULT_OK", null);
					}
					else if (resultCode == RESULT_FIRST_USER)
					{
						NuoHelpers.reportError("NuoActivityGame onActivityResult RESULT_FIRST_USER", null);
					}
					else if (resultCode == RESULT_CANCELED)
					{
						NuoHelpers.reportError("NuoActivityGame onActivityResult RESULT_CANCELED", null);
					}
					else
					{
						// Unknown codes are thrown so they reach the same reportError call in the
						// catch below as every other failure here.
						throw new Exception(String.format("NuoActivityGame finished to NuoActivityLauncher " +
							"with an unhandled result code: '%d'\n", resultCode));
					}
				}
				catch(Exception e)
				{
					NuoHelpers.reportError("activityResult error", e);
				}
				break;
			// Both settings screens come back here whatever their result code. checkPermissions
			// re-reads the actual grant state, so the matching dialog appears again if something
			// is still missing.
			case WRITE_SETTINGS_REQUEST_CODE:
			case APP_SETTINGS_REQUEST_CODE:
				try
				{
					checkPermissions();
				}
				catch(Exception e)
				{
					NuoHelpers.reportError("activityResult error", e);
				}
				break;
		}
	}
	
	//
	// Handle disabling back button
    @Override
    public void onBackPressed()
    {
    }

	/**
	 * NuoRuntimePermissions.onCreate runs before Checker.CheckLicense, so it has already been
	 * given this activity when onLicenseCheck leads into checkPermissions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// show splash screen
		setContentView(R.layout.splash_background);

		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Let touches outside the window pass through to windows behind it
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		NuoHelpers.onCreate(this);
		NuoCrittercism.onCreate(this);
		NuoMemory.onCreate(this);
		NuoMemory.printInfo("NuoActivityLauncher::onCreate");
		NuoRuntimePermissions.onCreate(this);
		// Passes this activity as the callback; onLicenseCheck drives the rest of startup.
		Checker.CheckLicense(this, this);
	}

	//
	// Handle app starting
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	//
	// Handle activity regaining focus
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	//
	// Handle application stopping
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	//region Access handler - license callback

	@Override
	public void onLicenseCheck(boolean bLicensed)
	{
		// An unlicensed result finishes the launcher without showing any message.
		if(!bLicensed)
		{
			CloseActivity();
		}
		else
		{
			checkPermissions();
		}
	}
	//endregion

	//region Access handler - permission callbacks
	//
	// Callback from requesting permissions
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
	{
		// Only the permissions request code is handled; any other code is ignored.
		switch(requestCode)
		{
			case NuoRuntimePermissions.PERMISSIONS_REQUEST_CODE:
				if(NuoRuntimePermissions.checkPermissionsResult(permissions, grantResults))
				{
					checkAssets();
				}
				else
				{
					// After a denial, shouldShowRequestPermissionRationale returns false when the
					// user chose not to be asked again. A single such permission makes the whole
					// denial permanent, which leads to the settings dialog; otherwise a retry
					// dialog is shown.
					boolean deniedPermanently = false;
					ArrayList<String> deniedPermissions = NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);
					for(String deniedPermission : deniedPermissions)
					{
						if(!shouldShowRequestPermissionRationale(deniedPermission))
						{
							deniedPermanently = true;
							break;
						}
					}
					if(deniedPermanently)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setIcon(R.drawable.app_icon);
						builder.setTitle(getString(R.string.launcher_permissions_denied));
						builder.setMessage(
								NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_required_settings),
										deniedPermissions)
						);
						builder.setPositiveButton(getString(R.string.dialog_open_settings), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The settings screen returns through onActivityResult with code
								// 4, which runs checkPermissions again.
								NuoRuntimePermissions.showAppPermissionsSettings(APP_SETTINGS_REQUEST_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CloseActivity();
							}
						});
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setIcon(R.drawable.app_icon);
						builder.setTitle(getString(R.string.launcher_permissions_denied));
						builder.setMessage(
								NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_required),
										deniedPermissions)
						);
						builder.setPositiveButton(getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Retry calls checkPermissions, which builds a fresh list of
								// missing permissions instead of reusing deniedPermissions.
								checkPermissions();
							}
						});
						builder.setNegativeButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CloseActivity();
							}
						});
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
				break;
		}
	}
	//endregion
}
