/*
 * Presents the shared registration layout as a login screen, decides an authentication outcome,
 * stores it in the property store and, on success, opens the activity named by the launching
 * intent's extras. onCreate hides the server and enrollment fields, shows the username and
 * password fields, relabels the button, and caches the property store API in the static field that
 * proceedAuthenticate reads. The register button handler only forwards to proceedAuthenticate, and
 * onStop finishes the activity once it is no longer visible.
 */
package com.veltatia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.IPropertyStoreAPI;
import com.veltatia.android.threads.MamThread;
import com.veltatia.android.utils.Logger;

public class AuthenticateActivity extends Activity {
  private static Logger logger = Logger.getLogger(AuthenticateActivity.class);

  private static IPropertyStoreAPI thePropApi = null;

  /**
   * Property store key for the outcome; mAuthTrue and mAuthFalse are the two values written under
   * it.
   */
  private String mAuthTag = new String("Authenticated");

  private String mAuthTrue = new String("AuthIsValid");
  private String mAuthFalse = new String("NoValidAuth");

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.registration);

    findViewById(R.id.server_name_edt).setVisibility(View.INVISIBLE);
    findViewById(R.id.enrollment_id_edt).setVisibility(View.INVISIBLE);
    findViewById(R.id.domain_username_edt).setVisibility(View.VISIBLE);
    findViewById(R.id.password_edt).setVisibility(View.VISIBLE);
    findViewById(R.id.textGP).setVisibility(View.INVISIBLE);
    findViewById(R.id.textGPAvailable).setVisibility(View.INVISIBLE);

    ((Button) findViewById(R.id.btn_register)).setText(getText(R.string.login));

    // If this returns null, proceedAuthenticate still shows its dialog but stores nothing and
    // never launches the target activity.
    thePropApi = APIFactory.getPropertyStoreApi();
  }

  /*
   * Handler for btn_register. Proceed with Unimplemented local authentication.
   */
  public void register(View target) {
    proceedAuthenticate();
  }

  private void proceedAuthenticate() {
    // Placeholder 'code' for Unimplemented authentication.
    // Authentication will succeed, if the current millisecond time is odd.
    // Authentication will fail, if the current millisecond time is even.
    boolean Validated;
    String newValue;
    if ((System.currentTimeMillis() & 0x00000001) != 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Authorization forced to SUCCEED.")
          .setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The OK listener is empty, so pressing it only dismisses the dialog; the outcome is
            // already fixed by then.
            public void onClick(DialogInterface dialog, int id) {
        }
      });
      AlertDialog alert = builder.create();
      alert.show();

      Validated = true;
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Authorization forced to FAIL.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
      
      Validated = false; 
    }

    if (null != thePropApi) {
      // Store the authentication result
      newValue = (Validated) ? mAuthTrue : mAuthFalse;

      // Each attempt overwrites the earlier value, so only the latest outcome is kept, e.g.
      // "AuthIsValid" after a success.
      thePropApi.setItem(mAuthTag, newValue);

      logger.debug("Unimplemented: proceedAuthenticate()");
      
      if (Validated) {
        Bundle b = getIntent().getExtras();

        // Without extras, a successful outcome is stored but no activity is launched and the user
        // stays on this screen.
        if (null == b) {
          logger.debug("AuthenticateActivity is missing critical extra strings: AuthApp Package and Class names.");
        } else {
          Intent i = new Intent();
          // The target component is built from the "AuthAppPackage" and "AuthAppClass" extras.
          i.setComponent(new ComponentName(b.getString("AuthAppPackage"), b.getString("AuthAppClass")));
          startActivity(i);
          // The timeout reset happens only on this path, after a success with extras present.
          MamThread.resetTimeout();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    // Finishing here destroys the activity whenever it leaves the screen, including when the
    // launched activity covers it.
    finish();
    super.onStop();
  }
}
