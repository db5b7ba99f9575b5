/*
 * Shows license text and records acceptance as the property store flag
 * "Regisration.EULA.ACCEPTED", set to "1" or "0". The text comes from the property store, keyed by
 * enrollment id, when the intent has the getEULA extra, and otherwise from a locale-named asset.
 * onStart resets the flag to "0" whenever the screen becomes visible, so the flag holds "1" only
 * after an accept press since the last start. The caller receives RESULT_OK or RESULT_CANCELED.
 */
package com.veltatia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.utils.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class EulaActivity extends Activity {

	private static Logger logger = Logger.getLogger(EulaActivity.class);
	private final static String ASSET_EULA = "EULA";
	private TextView eula_TextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula_view);

		Intent intent = getIntent();

		eula_TextView = (TextView) findViewById(R.id.eula_text);

		if (intent.getBooleanExtra("getEULA", false)) {
			String enrollmentId = APIFactory.getPropertyStoreApi().getItem(
					"Regisration.Enrollment.Id");
			// For example, enrollment id "ABC" gives the key "Regisration.EULA.ABC".
			String eula_key = "Regisration.EULA" + "."+ enrollmentId;

			String eula = APIFactory.getPropertyStoreApi().getItem(eula_key);
			eula_TextView.setText(eula);
		} else {
			eula_TextView.setText(readEula());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Resetting on every start means acceptance from an earlier visit does not carry over.
		APIFactory
				.getPropertyStoreApi()
				.setItem("Regisration.EULA.ACCEPTED", "0");

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void accept(View target) {
		setResult(RESULT_OK);
		APIFactory
				.getPropertyStoreApi()
				.setItem("Regisration.EULA.ACCEPTED", "1");
		finish();
	}

	public void cancel(View target) {
		setResult(RESULT_CANCELED);
		APIFactory
				.getPropertyStoreApi()
				.setItem("Regisration.EULA.ACCEPTED", "0");

		finish();
	}

	/**
	 * Reads the asset line by line and appends a newline after each line, including the last one.
	 * On IOException, for example when no asset exists for the language, it returns an empty
	 * string and the view stays blank.
	 */
	private CharSequence readEula() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(getAssets().open(
					getUserLanguage())));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			e.getMessage();
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Returns the EULA asset name for the user language
	 * 
	 * @return the asset name
	 */
	private String getUserLanguage() {
		Locale locale = getApplicationContext().getResources()
				.getConfiguration().locale;
		String language = locale.getLanguage();
		// For example, a French locale gives "EULA_fr"; there is no fallback to another language.
		String res = ASSET_EULA + "_" + language.toLowerCase();
		logger.debug("opening " + res);

		return res;
	}

	/**
	 * Closes the specified stream.
	 * 
	 * @param stream
	 *            The stream to close.
	 */
	private static void closeStream(Closeable stream) {
		// The stream is null when opening the asset threw before the assignment.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

}
