/*
 * Watches content://sms for the usage tracker and counts sent text messages. On each change it
 * reads the messages of the sent type dated after the newest one already counted (at first, the
 * time the observer was made) and saves each one as an outbound TextMessage in the resource usage
 * store, where the text-character totals are summed from.
 */
package com.veltatia.android.sms;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.TextMessage;
import com.veltatia.android.utils.Logger;

public class SMSSentObserver extends ContentObserver {
	private static Logger logger = Logger.getLogger(SMSSentObserver.class);

	private static final Uri SMS_URI = Uri.parse("content://sms");
	/** Value of the type column for a sent message */
	private static final String MESSAGE_TYPE_SENT = "2";

	private Context context;
	/** Date of the newest sent message counted so far */
	private long lastSentDate;

	public SMSSentObserver(Handler handler) {
		super(handler);
		lastSentDate = System.currentTimeMillis();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (context == null) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SMS_URI,
					new String[] { "address", "body", "date" },
					"type = ? AND date > ?",
					new String[] { MESSAGE_TYPE_SENT, String.valueOf(lastSentDate) },
					"date ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String address = cursor.getString(0);
					String body = cursor.getString(1);
					long date = cursor.getLong(2);
					TextMessage message = new TextMessage(date, body == null ? "" : body, false, address);
					APIFactory.getResourceUsageTrackerStoreAPI().saveTextMessage(message);
					lastSentDate = date;
					logger.debug("Counted a sent text message of " + message.getMessageSize() + " characters");
				}
			}
		} catch (Exception ex) {
			logger.error("Reading sent text messages failed", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
