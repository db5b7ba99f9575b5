/*
 * Opened when a blocked app comes to the front. It tells the person which restriction blocked it:
 * the message passed in the extras under the restriction type (WEB or MAIL), or, with no extras, a
 * plain notice that the app is restricted. It then goes to the home screen and finishes, so the
 * blocked app leaves the foreground.
 */
package com.veltatia.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Utils;

public class PolicyEnforcementAppBlocked extends Activity {
	private static Logger logger = Logger.getLogger(PolicyEnforcementAppBlocked.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String message = "This application is blocked by a restriction policy";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra's key is the restriction type and its value the message to show
			for (String restrictionType : extras.keySet()) {
				String restrictionMessage = extras.getString(restrictionType);
				if (restrictionMessage != null) {
					logger.debug("Blocked by restriction " + restrictionType);
					message = restrictionMessage;
					break;
				}
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		Utils.exitApplication(this);
		finish();
	}
}
