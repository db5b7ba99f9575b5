/*
 * Hosts a two-tab screen, registration settings and a logcat viewer, where the log tab stays
 * hidden until diagnostics are switched on from the options menu. On creation it rewrites a
 * private process-id history file, asks for optional runtime permissions, builds both tab specs
 * and lets validateTabs add them and set the log tab's visibility. The phone API's registration
 * state forces the first tab on resume and raises a toast on every tab change. The options menu is
 * rebuilt for the current tab each time it opens: the log tab hands it to the embedded activity,
 * the other tab shows a version item and a diagnostics toggle. showDebugLog is the one flag that
 * both the menu title and the log tab's visibility follow.
 */
package com.veltatia.android;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.talneria.logcat.LogcatActivity;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

public class TabManager extends TabActivity implements OnTabChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/** File containing recent process identifiers */
	private static final String PID_FILE = "proc-history.txt";

	private TabHost tabHost = null;
	/** Spec for the registration settings display tab */
	private TabSpec registrationTabSpec;
	/** Spec for the diagnostic log display tab */
	private TabSpec logsTabSpec;
	/** Id for the registration tab */
	public static final int REGISTRATION_TAB = 0;
	/** Id for the Log Activity tab */
	public static final int LOG_TAB = 1;
	/**
	 * Starts false, so the log tab is added but set GONE until the diagnostics menu item turns it
	 * on.
	 */
	private boolean showDebugLog = false;
	/**
	 * Item ids for the settings menu; onOptionsItemSelected switches on them.
	 */
	private static final int ENABLE_DIAGNOSTICS = 2;	
	private static final int ENABLER_VERSION = 1;
	private static Logger logger = Logger.getLogger(TabManager.class);
	
	/**
	 *  Called when the activity is first created. This is where you should do all of your normal static
	 *  set up to create views, bind data to lists, and so on. This method is passed a Bundle object containing
	 *  the activity's previous state. This method is always followed by onStart().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate our UI from its XML layout description.	
		setContentView(R.layout.tab);
		// Runs on every creation, so a new process moves the old pid to the second line, while a
		// recreation inside the same process leaves the file as it was.
		updateProcId(this);
		
		checkOptionalPermissions();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		registrationTabSpec = tabHost.newTabSpec("tid1");
		logsTabSpec = tabHost.newTabSpec("tid2");
		registrationTabSpec.setIndicator(getApplicationContext().getString(R.string.tab_settings), 
				ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tab_setting)).setContent(new Intent(this, RegistrationActivity.class));
		logsTabSpec.setIndicator(getApplicationContext().getString(R.string.tab_log),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_tab_log)).setContent(new Intent(this, LogcatActivity.class));  
		
		// Both specs must be built before this call, because validateTabs adds them by reference.
		validateTabs();
        tabHost.setOnTabChangedListener(this);
	}	
	
	/**
	 * Writes back whatever readProcIds returns and skips zero slots, so the file ends up with one
	 * or two lines. I/O failures are only logged at debug level.
	 */
	private void updateProcId(Context ctx)
	{
		int[] procIds = readProcIds(ctx);
		
		try
		{
			FileOutputStream fout = ctx.openFileOutput(PID_FILE, Context.MODE_PRIVATE);
			PrintWriter p = new PrintWriter(fout);
			for (int i=0;i<procIds.length;i++)
			{
				if (procIds[i]!=0)
					p.println(procIds[i]);
			}
			p.close();
			fout.close();			
		}
		catch (FileNotFoundException e)
		{
			logger.debug("PID Out File Not Found Failure: " + e.getMessage());
		}
		catch (IOException e)
		{
			logger.debug("PID Out File IO Failure: " + e.getMessage());
		}		
	}
	
	
	/**
	 * Returns {current pid, previous pid or 0} without writing anything. For example, with a file
	 * of "1234" and "5678" and a current pid of 9999, both lines are read and i reaches 2; 1234
	 * differs from 9999, so the result is {9999, 1234}. A missing or empty file gives {9999, 0}.
	 */
	public static int[] readProcIds(Context ctx)
	{
		//Tracks the current process id and one previous process id.
		int[] procIds = new int[2];
		int procID = android.os.Process.myPid();		
		procIds[0] = procID;
		procIds[1] = 0;
	      
		try
		{
			int i=0;
			File f = ctx.getFileStreamPath(PID_FILE);
			if (f.exists())
			{
				FileInputStream fin = ctx.openFileInput(PID_FILE);
				BufferedReader br = new BufferedReader(new InputStreamReader(fin));
				String strLine = null;
				while((strLine = br.readLine()) != null)
				{
					try
					{
						// The index is evaluated before parseInt, so a line that fails to parse
						// still uses up a slot, and that slot keeps its earlier value.
						procIds[i++] = Integer.parseInt(strLine);
						if (i>=procIds.length)
							break;
					}
					catch (NumberFormatException ne)
					{
						//Do Nothing (we will just treat the value as bad)
					}
				}				
				br.close();
				fin.close();
			}
			
			// Nothing was read: slot 0 already holds the current pid and slot 1 stays 0.
			if (i==0)
			{
				procIds[i++] = procID;
			}
			else if (i==1)
			{
				// If the stored first pid equals the current one, the history is already up to
				// date and nothing shifts.
				if (procIds[0] != procID)
				{
					procIds[1] = procIds[0];
					procIds[0] = procID;
				}
			}
			else if (i==2)
			{
				if (procIds[0] != procID)
				{
					procIds[1] = procIds[0];
					procIds[0] = procID;
				}				
			}			
		}
		catch (FileNotFoundException e)
		{
			logger.debug("PID In File Not Found Failure: " + e.getMessage());
		}
		catch (IOException e)
		{
			logger.debug("PID In File IO Failure: " + e.getMessage());
		}
		
		return procIds;
	}
  
    /**
     * Called when the activity is becoming visible to the user.
     */
	@Override
	protected void onStart() {
		super.onStart();
	}
	
    /**
     * Called after onStop when the current activity is being re-displayed to the user (the user has navigated back to it).
     */
	@Override
	protected void onRestart() {		
		super.onRestart();
	}
	
    /**
     * Called when the activity will start interacting with the user.
     */
	@Override
	protected void onResume() {		
		super.onResume();
		// While unregistered, resuming always brings the registration tab to the front.
		if(!APIFactory.getPhoneApi().isRegistered())
		{
			tabHost.setCurrentTab(REGISTRATION_TAB);
		}
	}
	
    /**
     * Called before the activity is destroyed
     */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String newTabId) {
		// Fires on any tab switch, including a switch back to the registration tab, as long as the
		// device is unregistered.
		if(!APIFactory.getPhoneApi().isRegistered())
		{
			if(tabHost != null)
			{
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.please_register_device), Toast.LENGTH_SHORT).show();
			}
		}		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Active Tab number
	 * @param tabNumber
	 */
	public void setCurrentTab(int tabNumber)
	{
		// Making sure both tabs exist first keeps setCurrentTab from pointing at a missing index.
		TabManager.this.validateTabs();
		tabHost.setCurrentTab(tabNumber);	
	}
	
	void setLogsVisible(boolean visible)
	{
		showDebugLog = visible;
		TabManager.this.validateTabs();
	}
	
	/**
	 * Safe to call repeatedly: a tab is added only when its index has no view yet, and after that
	 * only the log tab's visibility is reapplied.
	 */
	private void validateTabs()
	{
		if(tabHost != null)
		{
			if (tabHost.getTabWidget().getChildTabViewAt(REGISTRATION_TAB) == null)
			{
				tabHost.addTab(registrationTabSpec);
			}
	
			if (tabHost.getTabWidget().getChildTabViewAt(LOG_TAB) == null)
			{
				tabHost.addTab(logsTabSpec);
			}
			
			// Applying visibility on every call keeps the tab in step with showDebugLog after
			// setLogsVisible changes it.
			tabHost.getTabWidget().getChildTabViewAt(LOG_TAB).setVisibility(showDebugLog ? View.VISIBLE : View.GONE);			
		}
	}
	
	private void createSettingOptionsMenu(Menu menu)
	{
		String diagnosticLogTitle;
		if (menu != null)
			menu.clear();
		
		String version = AvalancheApplication.getAppVersion();
		// Selecting this version item does nothing here; it falls through to the default case in
		// onOptionsItemSelected.
		menu.add(Menu.NONE, ENABLER_VERSION, Menu.NONE, getString(R.string.app_version) + " " + version).setShortcut('0', 'a');

		// The title names the opposite of the current state, so the item always reads as the
		// action it will take.
		if (showDebugLog)
		{
			diagnosticLogTitle = getString(R.string.disable_diagnostic_logs);
		}
		else
		{
			diagnosticLogTitle = getString(R.string.enable_diagnostic_logs);
		}
		menu.add(Menu.NONE, ENABLE_DIAGNOSTICS, Menu.NONE, diagnosticLogTitle);
	}
	
	private void createLogcatOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			menu.clear();
		}
		
		// The embedded activity on the current tab, the logcat viewer, fills in this host's menu
		// with its own items.
		getCurrentActivity().onCreateOptionsMenu(menu);		
		getCurrentActivity().onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Because onPrepareOptionsMenu runs each time the menu opens, the menu follows the tab that
		// is showing at that moment.
		if (tabHost!=null && tabHost.getCurrentTab()==LOG_TAB)
		{
			createLogcatOptionsMenu(menu);
		}
		else
		{
			createSettingOptionsMenu(menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (tabHost!=null && tabHost.getCurrentTab()==LOG_TAB)
		{
			// The child's return value is ignored, so this path always reports the item as
			// handled.
			getCurrentActivity().onOptionsItemSelected(item);
		}
		else
		{
			switch (item.getItemId())
			{
				case ENABLE_DIAGNOSTICS:
	
					// Changes the flag, the item title and the tab visibility directly, without
					// going through validateTabs.
					if (showDebugLog == false)
					{
						String disDiag = getString(R.string.disable_diagnostic_logs);
						item.setTitle(disDiag);
				        showDebugLog = true;
						tabHost.getTabWidget().getChildTabViewAt(LOG_TAB).setVisibility(View.VISIBLE);
					}
					else
					{
						String enDiag = getString(R.string.enable_diagnostic_logs);
						item.setTitle(enDiag);
						showDebugLog = false;
						tabHost.getTabWidget().getChildTabViewAt(LOG_TAB).setVisibility(View.GONE);
					}
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	/**
	 * Called when the current activity is being paused and another activity is being resumed.
	 * The activity that is resuming will not be started or be visible to the user until the activity returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void checkOptionalPermissions()
	{
		// Gathers whichever of the five storage, location and camera permissions are not yet
		// granted, and asks for all of them in one request.
		ArrayList<String> permissions = new ArrayList<>();
		boolean shouldShowRationale = false;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				shouldShowRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				shouldShowRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				shouldShowRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				shouldShowRationale = true;
			}
		}

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CAMERA);
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			{
				shouldShowRationale = true;
			}
		}

		// The rationale dialog appears if any single missing permission calls for one.
		if (shouldShowRationale)
		{
			Utils.showPermissionRequestDialog(this, R.string.permissions_mdm_reason, null);
		}

		if (!permissions.isEmpty())
		{
			String[] perms = new String[permissions.size()];
			perms = permissions.toArray(perms);
			// The request code 1001 must match the case in onRequestPermissionsResult, or the
			// results are not logged.
			ActivityCompat.requestPermissions(this, perms, 1001);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String permissions[],
										   @NonNull final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1001:
				// An empty result array is skipped. Otherwise each permission is logged as GRANTED
				// or as its raw int code, for example "android.permission.CAMERA = -1" for a
				// denial.
				if(grantResults.length > 0)
				{
					StringBuilder buf = new StringBuilder("User granted permissions result: \n");
					for (int i = 0; i < permissions.length; i++) {
						buf.append("\t")
								.append(permissions[i])
								.append(" = ")
								.append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : grantResults[i])
								.append("\n");
					}
					logger.info(buf.toString());
				}
				break;
			default:
				break;
		}
	}
}
