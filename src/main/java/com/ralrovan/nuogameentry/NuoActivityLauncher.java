/*
 * Gates the start of the game: it shows a splash layout, initialises helper subsystems and starts
 * a license check whose callback drives the rest. A valid license leads to a required and then an
 * optional permission check. Each check shows a non-cancelable dialog and returns false when
 * something is missing, and the flow resumes from onRequestPermissionsResult or, after the
 * settings screen, from onActivityResult. Once permissions pass, checkAssets compares a stored
 * asset revision with the build's and starts the asset installer (request code 1) or the game
 * (request code 2), whose results decide whether to launch the game or close the launcher.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralrovan.nuogameentry.Licensing.Checker;

import java.util.ArrayList;

public class NuoActivityLauncher extends Activity implements Checker.LicenseCallback {
    
    public static final boolean LOG_ENABLED = false;

    /**
     * When true, checkAssets skips the data path test and launches the game as soon as the assets
     * count as current.
     */
    public static final boolean FAKE_INSTALL = false;

    /**
     * Key in the default SharedPreferences for the asset revision last recorded; isAssetCurrent
     * reads it with a default of 0.
     */
    public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with shutdown in onDestroy; the splash layout, app icon and app id used later in
		// this class are read from NuoBuildConfiguration.
		NuoBuildConfiguration.startup( this );
        
        // Shows the splash screen in resources while loading
        setContentView(NuoBuildConfiguration.splash_background);
        
        // Keep screen on while trying to load assets
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to the windows
        // behind it.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        
        NuoHelpers.onCreate(this);
		NuoCrittercism.onCreate(this);
        NuoMemory.onCreate(this);
        NuoMemory.printInfo("NuoActivityLauncher::onCreate");
        NuoRuntimePermissions.onCreate(this);

		// The activity passes itself as the callback, so onLicenseCheck decides whether the
		// permission and asset steps run or the launcher finishes.
		Checker.CheckLicense(this, this);
		// Analytics setup runs whatever the license result is; adjustConfigure ignores repeat
		// calls.
		NuoAdjustApi.adjustConfigure( this, NuoBuildConfiguration.adjust_app_id );
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
        // Releases the configuration started in onCreate before the framework tears the activity
        // down.
        NuoBuildConfiguration.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// disable back press!
	}

	@Override
	public void onLicenseCheck(boolean valid) {
		// An invalid license finishes the launcher. A valid one goes on to the assets only when
		// checkPermissions reports nothing missing; otherwise a dialog is already showing and the
		// permission callbacks take over.
		if (valid) {
            if ( checkPermissions() ) {
                checkAssets();
            }
        }
		else {
			CloseActivity();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			switch (requestCode) {
                // Result of the installer started by LaunchAssetInstallerActivity; result codes
                // other than OK and CANCELED are ignored.
                case 1:
                    // Called when extra external assets are copied, or error alert dialog
                    if (resultCode == RESULT_OK) {
                        LaunchGame();
                    }
                    else if(resultCode == RESULT_CANCELED) {
                        NuoLog.reportError("Failed to complete Vainglory installation.", null);
                        CloseActivity();
                    }
                    break;
                    
                // Result of the game started by LaunchGame. Only RESULT_CLOSED closes the
                // launcher, and the standard codes are just reported and leave it open. Any other
                // code throws, so the catch below reports it.
                case 2:
                    // the game activity finished with a request to close the launcher too
                    if (resultCode == NuoActivityGame.RESULT_CLOSED) {
                        CloseActivity();
                    }
                    else if (resultCode == RESULT_OK) {
                        NuoLog.reportError("NuoActivityGame onActivityResult RESULT_OK", null);
                    }
                    else if (resultCode == RESULT_FIRST_USER) {
                        NuoLog.reportError("NuoActivityGame onActivityResult RESULT_FIRST_USER", null);
                    }
                    else if (resultCode == RESULT_CANCELED) {
                        NuoLog.reportError("NuoActivityGame onActivityResult RESULT_CANCELED", null);
                    }
                    else {
                        throw new Exception(String.format("NuoActivityGame finished to NuoActivityLauncher with an unhandled result code: '%d'\n", resultCode));
                    }
                    break;
					
                // On return from a settings screen opened by a permission dialog, both checks run
                // again from the start. A permission granted there lets loading continue, and one
                // still missing brings its dialog back.
                case NuoRuntimePermissions.WRITE_SETTINGS_REQUEST_CODE:
                case NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE:
                    if ( checkPermissions() ) {
                        checkAssets();
                    }
                    break;
			}

		} catch (Exception e) {
			// Catches the unhandled result code thrown above as well as anything raised while
			// launching or closing.
			NuoLog.reportError( "activityResult error", e );
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// The grant results are used only to list denials; whether the required permissions are
		// present is asked again of NuoRuntimePermissions.
		switch (requestCode) {
		case NuoRuntimePermissions.PERMISSIONS_REQUEST_CODE:
			{

				ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
				// With every required permission present, the flow moves on to the optional check
				// and loads assets only if that check shows no dialog.
				if ( missingPermissions.isEmpty())  {
					if ( checkOptionalPermissions()) {
                        checkAssets();
                    }
				}
				else {
					// required permission failed

					ArrayList<String> deniedPermssions =  NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);
                    // Set by the first denied required permission whose rationale check is false;
                    // denied optional permissions are not considered here.
                    boolean permanentlyDeniedRequiredPermssion = false;
					
					for ( String permission : deniedPermssions ) {
						if ( NuoRuntimePermissions.isPermissionRequired(permission) ) {
							boolean shouldShowRequestPermissionRational = shouldShowRequestPermissionRationale(permission);
							if ( !shouldShowRequestPermissionRational ) {
								// we dont have the permission and we wont get another dialog prompt the user to go the settings screen
								// or quit out of the app.
								permanentlyDeniedRequiredPermssion = true;
								break;
							}
						}
						
					}

					// The dialog is non-cancelable, so the user must either open app settings or
					// quit. Opening settings comes back through onActivityResult with
					// APP_SETTINGS_REQUEST_CODE.
					if ( permanentlyDeniedRequiredPermssion ) {
					   AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        // Set up the buttons
                        builder.setIcon( NuoBuildConfiguration.app_icon );
                        builder.setTitle( getString( R.string.launcher_permissions_required_denied ) );
                        String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_required_settings), deniedPermssions );
                        builder.setMessage( message );
                        
                        builder.setPositiveButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
                            }
                        });
                        
                        builder.setNegativeButton( getString(R.string.dialog_quit) , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CloseActivity();
                            }
                        });

                        builder.setCancelable( false );
                        
                        builder.create().show();
                        
					}
					else {
						// Denials that can still be prompted lead back to the required-permission
						// dialog, which requests them again.
						checkRequiredPermissions();
					}
	
				}
				
			}
			break;
			
		// Each permission in this request is passed to cacheOptionalPermission before the checks
		// below, which consult hasRequestedOptionalPermissions.
		case NuoRuntimePermissions.OPTIONAL_PERMISSIONS_REQUEST_CODE:
		{
			// add optional permissions to cache
			for ( String permission : permissions )
				NuoRuntimePermissions.cacheOptionalPermission(permission);

			ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
			// If a required permission is missing, the else branch repeats the required-permission
			// handling of the case above; otherwise the optional denials are examined.
			if ( missingPermissions.isEmpty())  {
				
				// optional permission succeeded
				boolean hasRequestedAllOptionalPermissions = true;
				
				// Collects the optional permissions already recorded as requested whose rationale
				// check is false on Android 6.0 (M) and later. Below M it stays empty and
				// checkAssets runs.
				ArrayList<String> permanentlyDeniedPermissions = new ArrayList<String>();
				
				for ( String permission : permissions ) {
					if ( !NuoRuntimePermissions.hasRequestedOptionalPermissions(permission) ) {
						hasRequestedAllOptionalPermissions = false;
					}
					else {
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
							if ( !shouldShowRequestPermissionRationale(permission) ) {
								permanentlyDeniedPermissions.add(permission);
							}
						}
					}
				}

				// If any permission in the result is not reported as requested, none of the
				// branches below runs, so this callback starts no further step.
				if ( hasRequestedAllOptionalPermissions ) {
					// we asked for all the optional permissions
					
					if( !permanentlyDeniedPermissions.isEmpty() ) {
						
						ArrayList<String> deniedPermssions = new ArrayList<String>();
						
						// created the chached denied permissions array
						String[]permissionArray = permanentlyDeniedPermissions.toArray( new String[permanentlyDeniedPermissions.size()]);
						
						// A permanently denied permission is kept only when its grant result at
						// the matching index is PERMISSION_DENIED, and the search stops at the
						// first name match. For permissions [A, B] with results [GRANTED, DENIED]
						// and both in the permanent list, only B is kept.
						for ( String permission : permissionArray ) {
							for ( int index =0; index < permissions.length; index++ ) {
								String grantedPermission = permissions[index];
								if( permission.equals(grantedPermission) ) {
									if ( grantResults[index] == PackageManager.PERMISSION_DENIED ) {
										// add to cached denied permissions
										deniedPermssions.add(permission);
									}
									break;
								}
							}
						}
						
						// Optional denials do not block the game. OK loads the assets, and the
						// settings button returns through onActivityResult, which repeats the
						// checks.
						if ( !deniedPermssions.isEmpty() ) {
	                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                                          
	                        builder.setIcon(NuoBuildConfiguration.app_icon);
	                        builder.setTitle( getString( R.string.launcher_permissions_optionals_denied_title ) );
	                        String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_optionals_denied_explanation), deniedPermssions );
	                        builder.setMessage(message);
	                        builder.setCancelable( false );
	                              
	                        builder.setNegativeButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
	                                }
	                        });

	                          // def YES for OK Button
	                        builder.setPositiveButton( getString( R.string.dialog_OK ), new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                // User clicked Yes button
	                                    checkAssets();

	                                }
	                          });

	                      builder.create().show();
						}
						else {
							checkAssets();
						}
					}
					else {
						checkAssets();
					}
					
				}

			}
			else {
				// at least one required permission is false

				ArrayList<String> deniedPermssions =  NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);
				// Same handling as for a required denial in the case above: either a
				// settings-or-quit dialog or a fresh prompt.
				boolean permanentlyDeniedRequiredPermssion = false;
				for ( String permission : deniedPermssions ) {
					if ( NuoRuntimePermissions.isPermissionRequired(permission) ) {
						boolean shouldShowRequestPermissionRational = shouldShowRequestPermissionRationale(permission);
						if ( !shouldShowRequestPermissionRational ) {
							// we dont have the permission and we wont get another dialog prompt the user to go the settings screen
							// or quit out of the app.
							permanentlyDeniedRequiredPermssion = true;
							break;
						}
					}
					
				}
				
				if ( permanentlyDeniedRequiredPermssion ) {
				   AlertDialog.Builder builder = new AlertDialog.Builder(this);

	            // Set up the buttons
	            builder.setIcon( NuoBuildConfiguration.app_icon );
	            builder.setTitle( getString( R.string.launcher_permissions_required_denied ) );
	            String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_required_settings), deniedPermssions );
	            builder.setMessage( message );
	            
	            builder.setPositiveButton( getString( R.string.dialog_open_settings ), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    NuoRuntimePermissions.showAppPermissionsSettings( NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE );
	                }
	            });
	            
	            builder.setNegativeButton( getString(R.string.dialog_quit) , new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    CloseActivity();
	                }
	            });

	            builder.setCancelable( false );
	            
	            builder.create().show();
	            
				}
				else {
					checkRequiredPermissions();
				}
				
			}
				
		}
		break;
			
		}
		
	}
    
    /**
     * Optional permissions are checked only once every required one is granted, so at most one of
     * the two dialogs shows per call. True means loading may go on now; false means a dialog is up
     * and a later callback resumes the flow.
     */
    private boolean checkPermissions() {
        
        boolean requiredPermissionsGranted = checkRequiredPermissions();
        boolean optionalPermissionsGranted = true;
        
        if ( requiredPermissionsGranted ) {
                optionalPermissionsGranted = checkOptionalPermissions();
        }
        
        if ( requiredPermissionsGranted && optionalPermissionsGranted ){
        	return true;
        }
        else
        	return false;
       
    }
    
    private boolean checkRequiredPermissions() {
        
                final ArrayList<String> missingPermissions = NuoRuntimePermissions.checkMissingRequiredPermissions();
                // An empty list means every required permission is held, and no dialog is shown.
                if ( missingPermissions.isEmpty() ) {
                    return true;
                }
                else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            
                    builder.setIcon(NuoBuildConfiguration.app_icon);
                    builder.setTitle( getString( R.string.launcher_permissions_required_title ) );
                    String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_required_explanation), missingPermissions );
                    builder.setMessage(message);

                                                                        
                    // The outcome of this request is handled in onRequestPermissionsResult, which
                    // checks again and either continues or brings this dialog back.
                    builder.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // user click Ok button try to request the required permissions again.
                                NuoRuntimePermissions.requestRequiredPermissions(missingPermissions);
                            }
                    });

                    builder.setCancelable( false );
                    
                    builder.create().show();
                    
                    // False tells the caller to stop; loading resumes only from the permission
                    // callbacks.
                    return false;
                }
        }
    
    // A permission needs a prompt if it was never requested before or Android asks for a rationale.
    private boolean myWorkingShouldShowRequestPermissionRationale(String permission ) {

        boolean hasRequestedOptionalPermission = NuoRuntimePermissions.hasRequestedOptionalPermissions(permission);
        boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(permission);

        // Example: a permission already asked once whose rationale check is now false has
        // hasRequested true and rationale false, so this returns false and the permission is not
        // prompted.
        if ( !hasRequestedOptionalPermission || shouldShowRequestPermissionRationale ) {
            return true;
        }
        return false;

    }
    
   /**
    * Lists the optional permissions still missing and prompts only those that qualify under
    * myWorkingShouldShowRequestPermissionRationale. Below Android 6.0 (M) none qualify, so it
    * returns true without a dialog.
    */
   private boolean checkOptionalPermissions() {
       ArrayList<String> deniedOptionalPermssions = NuoRuntimePermissions.checkMissingOptionalPermissions();
       final ArrayList<String>optionalPermissionsToPrompt = new ArrayList<>();

       if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
           for (String permission : deniedOptionalPermssions) {

               boolean showRationale =  myWorkingShouldShowRequestPermissionRationale(permission);
               if ( showRationale ) {
                   optionalPermissionsToPrompt.add(permission);
               }
           }
       }

       // Optional permissions that were skipped never block loading: with nothing to prompt, the
       // method returns true even if some are still denied.
       if ( !optionalPermissionsToPrompt.isEmpty() ) {
           
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
                       
               builder.setIcon(NuoBuildConfiguration.app_icon);
               builder.setTitle( getString( R.string.launcher_permissions_optional_title ) );
               String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_optional_explanation), optionalPermissionsToPrompt );
               builder.setMessage(message);

                                                                   
               // The outcome is handled in onRequestPermissionsResult, which records each
               // permission in the request as asked.
               builder.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           // user click Ok button try to request the optional permissions.
                           NuoRuntimePermissions.requestOptionalPermissions( optionalPermissionsToPrompt );
                       }
               });

               builder.setCancelable( false );
               
               builder.create().show();
               
               return false;
           
       
       }
      return true;
   }
       
    
    private boolean checkSpecialCasePermissions() {
           
        ArrayList<String> deniedSpecialCasePermssions = NuoRuntimePermissions.checkMissingSpecialCasePermissions();
        if ( !deniedSpecialCasePermssions.isEmpty() ) {

            final ArrayList<String> missingPermissions = deniedSpecialCasePermssions;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoBuildConfiguration.app_icon);
            builder.setTitle( getString( R.string.launcher_permissions_required_title ) );
            String message = NuoRuntimePermissions.getPermissionsRequestMessage( getString(R.string.launcher_permissions_required_explanation), missingPermissions );
            builder.setMessage(message);

            builder.setPositiveButton( getString( android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked Ok Button try to request the missing special case permissions again.
                        NuoRuntimePermissions.requestSpecialCasePermissions(missingPermissions.get(0));
                    }
            });

            builder.setCancelable( false );
            
            builder.create().show();
            
            return false;
        }
        else {
            return true;
        }
        
    }
    
    

    /**
     * Ends in one of three outcomes. Stale assets start the installer activity. Current assets
     * start the game when the data path is reachable or FAKE_INSTALL is set. Otherwise a
     * non-cancelable dialog appears whose only button finishes the launcher.
     */
    private void checkAssets() {
		
		boolean assetsCurrent = isAssetCurrent();
		
        if ( !assetsCurrent ) {
            LaunchAssetInstallerActivity();
        }
        else {

		    if ( FAKE_INSTALL || FileSystem.isDataPathAccessible(this)) {
			    LaunchGame();
		    }
		    else {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon( NuoBuildConfiguration.app_icon );
                builder.setMessage( getString( R.string.launcher_game_data_not_found ) );
                
                builder.setPositiveButton( getString( R.string.dialog_quit ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                builder.setCancelable( false );
                
                builder.create().show();
                
		    }
        }
		
	}   
    
    /**
     * Assets count as current whenever NuoBuildConfiguration.INSTALL_ASSETS is false. Otherwise
     * the stored revision is compared with NuoHelpers.getRevisionNumber. On a first run nothing is
     * stored, so 0 is read, and with a current revision of 12 the result is false; a stored 12 or
     * higher returns true.
     */
    private boolean isAssetCurrent() {
        
        if ( NuoBuildConfiguration.INSTALL_ASSETS )  {
            
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int assetRevisionNumber = preferences.getInt( NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 0 );
            int currentRevisionNumber = NuoHelpers.getRevisionNumber();
            
            if ( assetRevisionNumber >= currentRevisionNumber ) {
                return true;
            }
            else {
                return false;
            }

        }

        return true;
        
    }

	private void LaunchAssetInstallerActivity() {
		Intent installerIntent = new Intent(this, NuoActivityInstallAssets.class);
		installerIntent.addFlags( installerIntent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// Request code 1 matches the installer case in onActivityResult, where RESULT_OK launches
		// the game.
		startActivityForResult(installerIntent, 1);
	}

	private void LaunchGame() {
		try {
			Intent gameIntent = new Intent(this, NuoActivityGame.class);
			gameIntent.addFlags( gameIntent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            
            // The data URI of the intent that started the launcher reaches the game only through
            // the "deeplink" extra; without a URI no extra is added.
            Intent inboundIntent = getIntent();
            if (inboundIntent != null) {
                Uri data = inboundIntent.getData();
                if (data != null) {
                    NuoLog.log("Found external intent data:" + data.toString());
                    gameIntent.putExtra("deeplink", data.toString());
                }
            }
            
			// Request code 2 matches the game case in onActivityResult.
			startActivityForResult(gameIntent, 2);
		}
		catch(Exception e) {
			Log.e("NUO",  e.getMessage() );
			System.exit(1);
		}
	}

	/**
	 * Shared exit used by the license, activity-result and dialog paths; it only finishes this
	 * activity.
	 */
	void CloseActivity() {
		finish();
	}

}
