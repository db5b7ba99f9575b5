/*
 * Lists the phone API context's properties as bold name and value rows in a LinearLayout. It skips
 * null names, a few excluded names, and empty or undefined values. onCreate fills the list once,
 * and onResume rebuilds it only while the device is registered. onRetainNonConfigurationInstance
 * passes latitude and longitude across configuration changes.
 */
package com.veltatia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.ItemsGroup;
import com.veltatia.android.utils.Property;

import java.util.Map;
import java.util.Set;

public class PropertyListActivity extends Activity {

	private ItemsGroup items;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editorPrefs;
	private LinearLayout list;
	private Set<String> bluetoothServices;

	private double latitude;
	private double longitude;

	private String btServicesStr;
	private Map<String, String> mPhoneSpecs;
	private Map<String, String> mPhoneChanges;

	private Handler mHandler = new Handler();
	private boolean flag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_data);

		addListData();

	}

	@Override
	public void onResume() {
		super.onResume();

		if (APIFactory.getPhoneApi().isRegistered()) {
			// onResume also runs right after onCreate, so clearing first keeps rows from appearing
			// twice.
			list.removeAllViews();
			addListData();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The array order is latitude first, then longitude.
		double coordinates[] = { latitude, longitude };
		return coordinates;
	}

	private void addListData() {

		list = (LinearLayout) findViewById(R.id.list);
		IContext context = APIFactory.getPhoneApi()
					.getContext();

		for (int i = 0; i < context.getProperties().size(); i++) {
			TextView text = new TextView(this);

			Property prop = context.getProperties().get(i);
			
			// "Password" is matched exactly, while the other three names are matched ignoring
			// case.
			if (prop.getName() == null || prop.getName().equals("Password") ||
                prop.getName().equalsIgnoreCase("registered") ||
			    prop.getName().equalsIgnoreCase("mdm.token") ||
			    prop.getName().equalsIgnoreCase("c2dm.account")) {
				// Do nothing.
			} else {
				text.setText(Html.fromHtml("<b>" + prop.getName() + ":</b> " + prop.getValue()));
				text.setTextSize(15);
				text.setLineSpacing(15, 1);
				// A row is built but never added when its value is null, empty, or equal to the
				// localized not_defined string.
				if (prop.getValue() == null || prop.getValue().length() == 0	|| prop.getValue().equals(getString(R.string.not_defined))) {
					// Empty or undefined values are not listed
				} else {
					text.setTextColor(Color.WHITE);
					prop.getValue();
					list.addView(text);
				}
			}
		}

	}
}
