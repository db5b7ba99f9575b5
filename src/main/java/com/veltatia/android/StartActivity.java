/*
 * Startup gate for the app. It ends this screen early if the application reports itself
 * incompatible. Otherwise it clears the sync status and moves through EULA acceptance,
 * device-admin activation and, on Android M and later, the runtime permissions, before it opens
 * TabManager and finishes itself. Each step that waits on the user starts another activity or a
 * permission request with a request code. The callbacks that handle the answer return to
 * checkUserAcceptance, which checks every condition again, so any step may repeat until all
 * conditions hold or the user declines one.
 */
package com.veltatia.android;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.util.ArrayList;

public class StartActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Request codes that onActivityResult uses to tell which started activity has returned.
	 */
	private static final int DEVICE_ADMIN_RESULT = 0;
	private static final int EULA_RESULT = 1;
	protected static final int MY_PERMISSIONS_REQUEST_READ_PHONE = 1000;
	protected static final int PERMISSIONS_RESULT = 2;
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Set only on the compatible path of onCreate, so it stays null when an incompatible start
	 * finishes at once.
	 */
	public static Activity activity;
	private static Logger mLogger = Logger.getLogger(StartActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// check for app compatibility
		AvalancheApplication app = (AvalancheApplication)StartActivity.this.getApplication();
		// When incompatible, only a toast is shown and the activity finishes, so the sync reset,
		// the static activity reference and the whole acceptance flow are skipped.
		if (!app.isAppCompatible())
		{
			Toast toast = Toast.makeText(this, "Incorrect Avalanche version", Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
		else
		{
			// reset sync status on start
			APIFactory.getPhoneApi().setSyncStatus("");

			activity = this;

			// The same preference file and key are read and written again later in the flow.
			SharedPreferences preferences = getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
			preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();

			if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
			{
				Intent eulaActivity = new Intent(this, EulaActivity.class); 
				startActivityForResult(eulaActivity, EULA_RESULT);
			}
			else
			{
				eulaAccepted();
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();	
	}
	
	/**
	 * Request codes other than the three handled below do nothing beyond the superclass call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case DEVICE_ADMIN_RESULT:
			{
				// A result other than OK or CANCELED neither continues nor finishes, so the
				// activity stays open with no next step.
				if (resultCode == Activity.RESULT_OK)
				{
					checkUserAcceptance();
				}
				else if (resultCode == Activity.RESULT_CANCELED)
				{
					finish();
				}

				break;
			}

			case EULA_RESULT:
			{
                if (resultCode == Activity.RESULT_OK)
                {
                    SharedPreferences preferences = getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
                    preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();

                    checkUserAcceptance();
                }
                else
                {
                    finish();
                }
                break;
			}

			// checkUserAcceptance starts the admin-activation screen with this code, so a declined
			// activation prompt also ends up here and finishes the activity.
			case PERMISSIONS_RESULT:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					checkUserAcceptance();
				}
				else
				{
					finish();
				}

				break;
			}
		}
	}

	/**
	 * Called only from onCreate. If no admin is active it starts the activation prompt without an
	 * explanation extra and waits under DEVICE_ADMIN_RESULT; otherwise it goes straight on.
	 */
	private void eulaAccepted()
	{
		DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName deviceAdmin = new ComponentName(this, DeviceAdmin.class);
		if (!dpm.isAdminActive(deviceAdmin))
		{
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			startActivityForResult(intent, DEVICE_ADMIN_RESULT);
		}
		else
		{
			checkUserAcceptance();
		}
	}
	
	/**
	 * Re-entered after each result, this checks the admin state first, then the permissions on M
	 * and later. TabManager opens only when every check passes on the current pass.
	 */
	protected void checkUserAcceptance()
	{
		DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName deviceAdmin = new ComponentName(this, DeviceAdmin.class);
		
		if (!dpm.isAdminActive(deviceAdmin))
		{
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Veltatia Agent");
			startActivityForResult(intent, PERMISSIONS_RESULT);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// When everything is granted the flow opens TabManager; otherwise it asks, and
			// onRequestPermissionsResult calls this method again.
			if (checkRequiredPermissions())
			{
				startActivity(new Intent(StartActivity.this, TabManager.class));
				finish();
			}
			else
			{
				getRequiredPermissions();
			}
		}
		else
		{
			// Below M the permissions are granted at install time, so this branch only stores the
			// EULA flag and opens the main screen.
			SharedPreferences preferences = getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
			preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();

			startActivity(new Intent(StartActivity.this, TabManager.class));
			finish();
		}
	}

	/**
	 * The && chain stops at the first permission that is denied; the result is true only when all
	 * three are granted.
	 */
	private boolean checkRequiredPermissions()
	{
		boolean permissionsGranted = true;

		permissionsGranted = permissionsGranted && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
		permissionsGranted = permissionsGranted && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		permissionsGranted = permissionsGranted && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		return permissionsGranted;
	}

	/**
	 * Asks only for the permissions that are still missing. showRationale becomes true if the
	 * system wants a rationale for any one of them.
	 */
	private void getRequiredPermissions()
	{
		ArrayList<String> requiredPermissions = new ArrayList<>();

		boolean showRationale = false;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
			{
				showRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				showRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showRationale = true;
			}
		}

		if (showRationale)
		{
			// The rationale dialog is shown alongside the system request, which is made right
			// after it.
			Utils.showPermissionRequestDialog(this, R.string.permissions_mdm_reason, null);
		}

		if (!requiredPermissions.isEmpty())
		{
			String[] permissionArray = new String[requiredPermissions.size()];
			String[] permArray = requiredPermissions.toArray(permissionArray);
			// The code must match the case in onRequestPermissionsResult; any other code is
			// treated there as a failure.
			ActivityCompat.requestPermissions(this, permArray, AvalancheApplication.PERMISSIONS_REQUEST_ALL_REQUIRED);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		boolean permissionsGranted = true;

		switch (requestCode)
		{
			case AvalancheApplication.PERMISSIONS_REQUEST_ALL_REQUIRED:
			{
				// If the results are empty, permissionsGranted stays true, so the flow returns to
				// checkUserAcceptance, which checks again and may ask again.
				if (grantResults.length > 0)
				{
					StringBuilder result = new StringBuilder();
					result.append("User granted permissions result: \n");

					// permissions and grantResults share indexes. For example, READ_PHONE_STATE
					// granted and WRITE_EXTERNAL_STORAGE denied logs GRANTED and -1, and the AND
					// leaves false.
					for (int i = 0; i < permissions.length; i++)
					{
						permissionsGranted &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
						result.append("\t")
							.append(permissions[i])
							.append(" = ")
							.append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : grantResults[i])
							.append("\n");
					}

					// log
					mLogger.info(result.toString());
				}
				break;
			}

			default:
				permissionsGranted = false;
				break;
		}

		// If any permission is denied, the failure dialog is shown and the flow does not continue.
		if(!permissionsGranted)
		{
			Utils.showPermissionFailureDialog(this, R.string.permissions_phone_not_granted, true);
		}
		else
		{
			checkUserAcceptance();
		}
	}

}
