/*
 * Shows a short toast asking for a passcode, opens the system set-new-password screen if any
 * activity handles that action, then finishes at once. The toast is kept in a field so onDestroy
 * can cancel it.
 */
package com.veltatia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PolicyEnforcementSetPasscode extends Activity {
	private Toast t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a toast; cancelled in onDestroy
		t = Toast.makeText(this,
				getResources().getString(R.string.toast_need_set_passcode),
				Toast.LENGTH_SHORT);
		t.show();

		// Set the intent
		Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The resolve check avoids ActivityNotFoundException when nothing handles the action; the
		// activity finishes either way.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}

		finish();
	}
	
	@Override
	public void onDestroy() {
		t.cancel();
		super.onDestroy();
	}
}
