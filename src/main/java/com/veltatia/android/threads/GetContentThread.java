/*
 * Makes one transport getContent call for the id that follows the "GETCONTENT" prefix and one
 * separator character.
 */
package com.veltatia.android.threads;

import com.veltatia.android.api.APIFactory;

public class GetContentThread extends Thread {

	private String message = null;

	public GetContentThread(String message) {
		this.message = message;
	}

	@Override
	public void run() {
		// Get content id following the "GETCONTENT" prefix
		String guid = "";

		// E.g. "GETCONTENT abc" gives "abc"; a message of eleven characters or fewer makes no
		// call.
		if (message.length() > "GETCONTENT".length() + 1) {
			guid = message.substring("GETCONTENT".length() + 1);
		}

		if (guid.length() > 0) {			
			APIFactory.getTransportApi().getContent(guid);
		}
	}
}
