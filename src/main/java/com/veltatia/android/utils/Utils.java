/*
 * Shared static helpers for dialogs, notifications, device state, certificate checks, downloads,
 * XML building and parsing, and version comparison. Most methods stand alone, but some call each
 * other: getDownloadStream uses setAccessToken for HTTPS, versionCompare uses parseInteger (which
 * uses isNullOrEmpty), and verifyCertificate hands chains whose first certificate is not
 * self-signed to verifyCACertificate. Device-state helpers read sticky broadcasts by registering a
 * null receiver, so they return the last broadcast value at once and keep no registration. The
 * only shared state is the logger, which storeFile uses for errors.
 */
package com.veltatia.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Xml;

import com.veltatia.android.AvalancheApplication;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.webservices.AndroidHTTPClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.xmlpull.v1.XmlPullParser;

public class Utils {

	private static Logger logger = Logger.getLogger(Utils.class);

	/**
	 * Builds and shows the dialog inside runOnUiThread, so callers on a background thread can use
	 * it. The listener is attached to the OK button only.
	 */
	public static void showPermissionRequestDialog(final Activity activity,
			final int messageId,
			final DialogInterface.OnClickListener listener) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(
								activity.getString(R.string.permission_request_tile))
						.setMessage(messageId)
						.setPositiveButton(R.string.ok, listener).create();
				dialog.show();
			}
		});
	}

	/**
	 * Unlike showPermissionRequestDialog, this shows the dialog on the calling thread, so it must
	 * be called on the UI thread. With exitApp set, OK finishes the activity and then sends the
	 * user to the home screen.
	 */
	public static void showPermissionFailureDialog(final Activity activity,
			int messageId, final boolean exitApp) {

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(
						activity.getString(R.string.permission_request_failed))
				.setMessage(messageId)
				.setPositiveButton(activity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();
								if (exitApp) {
									activity.finish();
									Utils.exitApplication(activity);
								}
							}

						}).create();
		dialog.show();
	}

	/**
	 * Starts the launcher's home intent; the process itself is not ended, so the app only leaves
	 * the foreground. NEW_TASK is set so the home activity starts in its own task.
	 */
	public static void exitApplication(Activity activity) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(startMain);

	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Notification createNotification(Context context,
			CharSequence tickerText, long when, String contentText,
			PendingIntent contentIntent) {

		Notification notification = null;

		// Notification.Builder.build() needs API 16, so API 15 and older go through
		// NotificationCompat. Both branches set the same fields.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

			notification = new NotificationCompat.Builder(context)
					.setContentIntent(contentIntent)
					.setContentTitle(tickerText).setContentText(contentText)
					.setSmallIcon(R.drawable.ic_status).setWhen(when).build();
		} else {
			notification = new Notification.Builder(context)
					.setContentIntent(contentIntent)
					.setContentTitle(tickerText)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_status).setWhen(when).build();
		}

		return notification;
	}

	public static boolean hasWifiEnterpriseConfig() {
		// True on API 18 and newer.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? true
				: false;
	}

	public static String getBatteryPercentRemaining(Context context) {

		Intent bat = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// The extras default to -1 when absent, and the level>0 && scale>0 check then reports "0".
		// Integer division happens before the float cast. For example, level 37 and scale 50 give
		// 3700/50 = 74.
		int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		float percentage = (100 * level) / scale;
		int percent = (int) percentage;

		if ((level > 0) && (scale > 0))
			return String.valueOf(percent);

		return "0";

	}

	public static boolean waitStoreageReady() {
		int counter = 30;

		// Polls once per second for up to 30 tries, so it waits about 30 seconds at most. An
		// interrupt skips the decrement, so that round does not count toward the limit. The final
		// state is read again, so storage that mounts on the last sleep still returns true.
		while (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)
				&& counter > 0) {
			try {
				Thread.sleep(1000);
				counter--;
			} catch (InterruptedException e) {
				// do nothing;
			}
		}
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * If a certificate is self-signed the Issuer and Subject fields are the
	 * same Handles null values properly
	 * 
	 * @param certificate
	 * @return true if issuer and subject of the certificate are equal
	 */
	public static boolean isSelfSignedCertificate(X509Certificate certificate) {

		boolean selfSigned = false;

		if (certificate != null) {
			String issuer = certificate.getIssuerX500Principal().getName();
			String subject = certificate.getSubjectX500Principal().getName();
			if (issuer != null && subject != null) {
				selfSigned = (issuer.equals(subject));
			}
		}

		return selfSigned;
	}

	public static boolean verifyCertificate(X509Certificate[] x509Certificates) {

		boolean valid = false;

		// Only the first certificate decides the path. If its issuer differs from its subject, the
		// chain is checked against the CA store. If they match, it must equal a self-signed
		// certificate installed by the user.
		X509Certificate cert = x509Certificates[0];
		String issuer = cert.getIssuerX500Principal().getName();
		String subject = cert.getSubjectX500Principal().getName();

		if (issuer != null && subject != null) {
			if (!issuer.equals(subject)) {
				valid = verifyCACertificate(x509Certificates);
			} else {
				try {
					KeyStore ks = KeyStore.getInstance("AndroidCAStore");
					// initialize it
					ks.load(null, null);
					// read all the certificates one by one
					Enumeration<String> aliases = ks.aliases();
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						// Aliases starting with "system:" are the built-in roots and are skipped,
						// so a self-signed server certificate is accepted only if it matches a
						// user-added certificate.
						if (!alias.startsWith("system:")) {
							X509Certificate cer = (X509Certificate) ks
									.getCertificate(alias);

							String issue = cer.getIssuerX500Principal()
									.getName();
							String subj = cer.getSubjectX500Principal()
									.getName();
							if (issue.equals(subj)) {
								if (subj.equals(subject)) {

									// Each certificate is verified with the other's key, so a user
									// certificate with the same subject name but a different key
									// throws, and the catch returns false; so does a server
									// certificate outside its validity dates.
									cert.checkValidity();
									cer.verify(cert.getPublicKey());
									cert.verify(cer.getPublicKey());
									valid = true;
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Walks the chain from the leaf. As soon as any certificate's issuer is found by subject in
	 * the store and that store certificate's key verifies it, the method returns true. Any
	 * verification or store exception, and a chain certificate outside its validity dates, is
	 * printed and gives false.
	 */
	private static boolean verifyCACertificate(
			X509Certificate[] x509Certificates) {

		boolean valid = false;
		try {
			KeyStore ks = KeyStore.getInstance("AndroidCAStore");
			// initialize it
			ks.load(null, null);
			for (int i = 0; i < x509Certificates.length; i++) {
				X509Certificate cert = x509Certificates[i];
				cert.checkValidity();
				Principal issuerDN = cert.getIssuerX500Principal();
				// read all the certificates one by one
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					X509Certificate cer = (X509Certificate) ks
							.getCertificate(alias);
					Principal subj = cer.getSubjectX500Principal();
					if (subj.equals(issuerDN)) {
						cert.verify(cer.getPublicKey());
						return true;
					}
				}
				// the issuer is not in the store, so it has to be the next
				// certificate of the chain and it has to have signed this one
				if (i + 1 >= x509Certificates.length) {
					break;
				}
				X509Certificate next = x509Certificates[i + 1];
				// A chain link is accepted only if the next certificate's subject is this issuer
				// and it is a CA (getBasicConstraints() is -1 for non-CA certificates). Its key
				// must then verify the current certificate before the loop moves on.
				if (!next.getSubjectX500Principal().equals(issuerDN)
						|| next.getBasicConstraints() < 0) {
					break;
				}
				cert.verify(next.getPublicKey());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	public static boolean isDocked(Context context) {
		boolean isDocked = false;
		IntentFilter dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
		// A null intent means no dock event has been broadcast yet, which counts as undocked.
		Intent intent = context.registerReceiver(null, dockFilter);
		if (intent != null) {
			int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
			isDocked = dockState != Intent.EXTRA_DOCK_STATE_UNDOCKED;
		}
		return isDocked;
	}

	public static boolean isPowerPlugged(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		// Only AC and USB count, so wireless charging or a missing extra (-1) returns false.
		return (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
				plugged ==  BatteryManager.BATTERY_PLUGGED_USB);
	}

	public static boolean isConnectedWithPremiseServer() {
		boolean isPremiseServer = false;

		// An unregistered device always reports false, without reading the stored server address.
		if (APIFactory.getPhoneApi().isRegistered()) {
			String host = APIFactory.getPropertyStoreApi().getItem(
					"Regisration.Server.Address");

			isPremiseServer = isAPremiseServer(host);
		}
		return isPremiseServer;
	}


	@Nullable
	public static Boolean isAPremiseServer(final String host) {
		Boolean isPremiseServer;
		if (host == null || host.length() == 0) {
			isPremiseServer = false;
		} else {
			final String lowerCaseHost = host.toLowerCase();
			final String targetUrl1 = "avalanchebuild", targetUrl2 = "sds.aod", targetUrl3 = "sds.staging.aod.veltatia.com";
			boolean isAODServer = lowerCaseHost.contains(targetUrl1) || lowerCaseHost.contains(targetUrl2) || lowerCaseHost.contains(targetUrl3);
			isPremiseServer = !isAODServer;
		}

		return isPremiseServer;
	}

	public static String convertURLToUtf8(String downloadPath) throws Exception {
		String downloadPathCombined = null;
		int iFilePos = downloadPath.lastIndexOf("/");

		String szFileName = "";
		if (iFilePos != -1) {
			szFileName = downloadPath.substring(iFilePos + 1);
			szFileName = URLEncoder.encode(szFileName, "utf-8").replace("+", "%20");
			downloadPathCombined = downloadPath.substring(0, iFilePos + 1)
					+ szFileName;
		}
		return downloadPathCombined;
	}

	public static InputStream getDownloadStream(String downloadPath, String szAccessToken)
			throws Exception {
		InputStream remoteStream = null;
		// The https test must come first, because every https path also starts with "http". Any
		// other scheme returns null. Only the HTTPS branch sends the bearer token; the plain HTTP
		// branch uses fixed 10 s connect and 70 s read timeouts.
		if (downloadPath.toLowerCase().startsWith("https")) {

			HttpURLConnection urlConnection = AndroidHTTPClient.getConnection(downloadPath);
			urlConnection.setUseCaches(false);
			Utils.setAccessToken(szAccessToken, urlConnection);
			urlConnection.connect();
			remoteStream = urlConnection.getInputStream();
		} else if (downloadPath.toLowerCase().startsWith("http")) {
			URL url = new URL(downloadPath);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setReadTimeout(AndroidHTTPClient.HTTP_READ_TIMEOUT);
			urlConnection.setConnectTimeout( AndroidHTTPClient.HTTP_CONNECT_TIMEOUT );
			urlConnection.connect();
			remoteStream = urlConnection.getInputStream();
		}
		return remoteStream;
	}

	/**
	 * Generate a file in the internal storage for the application by a given
	 * input stream.
	 * 
	 * @param fileName
	 * @param inputStream
	 * @return a reference to the file on success.
	 */
	public static final File storeFile(final String fileName,
			final InputStream inputStream) {

		File result = null;

		if ((fileName != null) && (!fileName.trim().isEmpty())
				&& (inputStream != null)) {

			// MODE_PRIVATE replaces any existing file of that name. The output stream is closed by
			// try-with-resources, but the input stream is left open for the caller. On any
			// exception the error is logged and null is returned, even if part of the file was
			// written.
			try (FileOutputStream outputStream = AvalancheApplication
					.getAppContext().openFileOutput(fileName,
							Context.MODE_PRIVATE)) {

				byte[] data = new byte[1024];
				int read = 0;

				while ((read = inputStream.read(data, 0, data.length)) != -1) {
					outputStream.write(data, 0, read);
				}
				outputStream.flush();

				result = AvalancheApplication.getAppContext().getFileStreamPath(
						fileName);

			} catch (Exception exc) {
				logger.error(exc);
			}
		}

		return result;
	}
	public static String createSecurityTokenMessage(String strUUID,
			String strUser, String strPwd, String strCompanyId, String strToken)
	{
		// Values are escaped, but company and token elements appear only when non-empty. uuid,
		// user and password are always written.
		String strPost = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
		strPost+="<appRequest  xmlns=\"http://www.landesk.com/avalanche/mam\">\n";
		strPost+="<version>1.0</version>\n";
		strPost+="<uuid>"+escapeXml(strUUID)+"</uuid>\n";
		strPost+="<user>"+escapeXml(strUser)+"</user>\n";
		strPost+="<password>"+escapeXml(strPwd)+"</password>\n";
		if(strCompanyId!=null&&!strCompanyId.isEmpty()) //company is optional
		{
			strPost+="<company>"+escapeXml(strCompanyId)+"</company>\n";
		}
		
		if(strToken!=null&&!strToken.isEmpty()) //token is optional
		{
			strPost+="<token>"+escapeXml(strToken)+"</token>\n";
		}
		
		strPost+="</appRequest>";
		return strPost;
	}

	// Escapes XML special characters; null is kept so it is appended as "null".
	static String escapeXml(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Tag names match case-insensitively, and every match overwrites the result, so the last
	 * matching element wins. For example, "<a><Id>1</Id><id>2</id></a>" with "ID" gives "2". A
	 * missing tag or a parse failure returns "". The stream is closed only when parsing finishes
	 * without error.
	 */
	public static String GetValueFromXML(ByteArrayInputStream tInputStringStream, String itemName) {
		String result = "";
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(tInputStringStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// Check for start tags
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equalsIgnoreCase(itemName)) {
						result = parser.nextText();
						
					}
					break;
				}
				eventType = parser.next();
			}
			tInputStringStream.close();
			
		}catch (Exception e) {
			result = "";
		}
		return result;
	}
	
	public static void setAccessToken(final String accessToken,
			final HttpURLConnection connection) {
		
		// A null or empty token sends no Authorization header at all.
		if ((accessToken != null) && (!accessToken.isEmpty()) && (connection != null)) {
			connection.setRequestProperty("Authorization", "Bearer " + accessToken);
		}
	}
	
	public static final boolean isNullOrEmpty(final String input) {
		// Whitespace-only strings count as empty.
		return (input == null) ? true : input.trim().isEmpty();
	}
	
	/**
	 * Compares dot-separated parts after the shared equal prefix, numerically when both parts are
	 * plain digits. For example, "1.2.10" vs "1.2.9" gives 1. When one string is a prefix of the
	 * other, the longer one is greater: "1.2" vs "1.2.0" gives -1. Non-numeric parts fall back to
	 * String.compareTo, so that result can be any sign-carrying int, not just -1, 0 or 1.
	 */
	public static int versionCompare(String str1, String str2) {
		
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;

		while ((i < vals1.length) && (i < vals2.length)
				&& (vals1[i].equals(vals2[i]))) {
			i++;
		}

		if ((i < vals1.length) && (i < vals2.length)) {
			Integer value1 = parseInteger(vals1[i]), value2 = parseInteger(vals2[i]);

			if ((value1 != null) && (value2 != null)) {
				int diff = value1.compareTo(value2);
				return Integer.signum(diff);
			} else {
				//string value compare
				return vals1[i].compareTo(vals2[i]);
			}

		} else {
			int diff = vals1.length - vals2.length;
			return Integer.signum(diff);
		}
	}

	public static Integer parseInteger(final String input) {
		Integer result = null;

		// Every character must be a digit, so "-5", "+5" and " 12 " all return null. A digit
		// string too large for int still reaches Integer.parseInt, which throws
		// NumberFormatException.
		if (!isNullOrEmpty(input)) {

			for (int index = 0; index < input.length(); ++index) {

				if (!Character.isDigit(input.charAt(index))) {
					return result;
				}
			}

			result = Integer.parseInt(input);
		}

		return result;
	}
}
