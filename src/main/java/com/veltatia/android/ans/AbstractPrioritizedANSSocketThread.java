package com.veltatia.android.ans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;

import com.veltatia.android.DeviceAdmin;
import com.veltatia.android.FlavorHelper;
import com.veltatia.android.HomeHelper;
import com.veltatia.android.R;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.beans.ANSNote;
import com.veltatia.android.smsintercept.android.DecryptProcessorThread;
import com.veltatia.android.smsintercept.android.EncryptProcessorThread;
import com.veltatia.android.utils.Property;
import com.veltatia.android.utils.StringHelper;
import com.veltatia.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Common socket options and methods for ANS and SMS Intercept
 * connections to the server
 *
 * Thread that connects and communicates with the ANS server on a socket
 */
public abstract class AbstractPrioritizedANSSocketThread extends Thread {
	// Protocol revision this version of the ANS module sends
	public static final int PROTOCOL_REVISION = 2;

	// Status values
	public static final int ANS_CONN_STATUS_UNKNOWN            = 0;
	public static final int ANS_CONN_STATUS_DISCONNECTED       = 1;
	public static final int ANS_CONN_STATUS_STARTED            = 2;
	public static final int ANS_CONN_STATUS_NO_NETWORK         = 3;
	public static final int ANS_CONN_STATUS_CONNECTION_FAILURE = 4;
	public static final int ANS_CONN_STATUS_CONNECTED          = 5;

	// ANS socket info
	private static final int ANS_SOCKET_PORT = 7309;

	// Pulse (status probe) results
	public static final int PULSE_OK = 0;
	public static final int PULSE_WRITE_FAILURE = -2;
	public static final int PULSE_RESPONSE_TIMEOUT_FAILURE = -3;
	public static final int PULSE_RESPONSE_SEQUENCE_FAILURE = -4;

	// Number of bytes in the message-size in-bound
	// count header from ANS server
	protected static final int HEADER_COUNT_LENGTH = 8;
	// String name for what encoding we use for all I/O
	protected static final String UTF8_ENCODING_STRING = "UTF-8";
	// Logging key to use
	protected static final String LOG_KEY = AbstractPrioritizedANSSocketThread.class.getName();
	// Single-permit semaphore shared with the encrypt/decrypt processors
	// so that they run one at a time.
	protected static Semaphore sem = new Semaphore(1, true);

	// Socket IO
	protected Socket socket;
	protected OutputStream out;
	protected BufferedInputStream in;

	// Thread control
	private boolean shuttingDown = false;
	private String currentHost = null;

	// Context for resources
	protected Context context;

	// Connection status 
	private int status = ANS_CONN_STATUS_STARTED;

	protected boolean sslInsecureMode;

	/*
	 * Indicate whether the thread is reconnecting the socket
	 */
	protected boolean didReconnect = false;

	/*
	 * Server protocol level pulse support
	 */
	// Sequence number of the last HEARTBEAT ack received
	private long lastHeartbeatSequence = -1;
	// Server protocol revision we got from IDENTIFICATION ACK response
	private int serverProtocolRevision = -1;
	/**
	 * Pulse server protocol level support status: unknown (don't try to send)
	 */
	public static final int PULSE_HEARTBEAT_SUPPORT_UNKNOWN = -1;
	// Queue we use for waiting for heartbeat response
	private LinkedBlockingQueue<Integer> waitForHeartbeatResponse =
			new LinkedBlockingQueue<Integer>();

	// X509 trust manager that only accepts server certificates
	// verified by Utils.verifyCertificate
	private TrustManager[] trustSelfSignedCertsOnDevice = new TrustManager[] {
			new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
						throws java.security.cert.CertificateException {
					if (!Utils.verifyCertificate(chain))
						throw new java.security.cert.CertificateException(
								"Unable to verify the server certificate",
								new java.security.cert.CertPathValidatorException(""));
				}
			}
	};

	// X509 trust manager that trusts all certs WARNING(!!) include a
	// non-valid cert. This should only be used to test in a server
	// development environment that uses self signed certs and doesn't
	// have the CA or RootCA self signed cert installed on the device
	private TrustManager[] trustAllCerts = new TrustManager[] {
			new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				}

				public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				}
			}
	};

	protected AbstractPrioritizedANSSocketThread(Context parentContext) {
		context = parentContext;
	}

	public void setStatus(int newStatus) {
		status = newStatus;
		APIFactory.getPhoneApi().setAnsStatus(status);
		Log.d(LOG_KEY, String.format("Set socket status: %s", HomeHelper.getStatusText(status)));
	}

	/*
	 * Check status of network connectivity.
	 */
	protected boolean checkNetworkConnectivity() {
		boolean hasConnectivity = false;
		try {
			ConnectivityManager connmgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connmgr.getActiveNetworkInfo();
			if (ni == null || !ni.isAvailable() || !ni.isConnected()) {
				/* No Link or not connected */
				if (ni == null) {
					Log.w(LOG_KEY, "NetworkInfo unavailable. Skipping ANS connection attempt.");
				} else if (!ni.isAvailable()) {
					Log.w(LOG_KEY, "No usable network. Skipping ANS connection attempt.");
				} else if (!ni.isConnected()) {
					Log.w(LOG_KEY, "Network available, but not connected to it. Skipping ANS connection attempt.");
				} else if (ni.isConnectedOrConnecting()) {
					Log.w(LOG_KEY, "Network available, but in the process of connecting. Skipping ANS connection" +
							" attempt.");
				}
				// default to networkless state
				setStatus(ANS_CONN_STATUS_NO_NETWORK);
			} else {
				hasConnectivity = true;
			}
		} catch (Exception e) {
			Log.e(LOG_KEY, "Unexpected exception retrieving network status", e);
		}
		return hasConnectivity;
	}

	/*
	 * HEARTBEAT protocol rev 2+.
	 * Check to see if the server supports it.
	 * Return status of pulse.
	 */
	protected int issueHeartBeat() {
		int pulseStatus = PULSE_OK;

		if (serverProtocolRevision < 2) {
			if (serverProtocolRevision == -1) {
				Log.w(LOG_KEY, String.format("ANS server HEARTBEAT protocol is not yet known"));
				pulseStatus = PULSE_HEARTBEAT_SUPPORT_UNKNOWN;
			} else {
				Log.i(LOG_KEY, String.format("ANS server does not support HEARTBEAT protocol"));
			}
		} else {
			try {
				// Send our seq num in this msg
				//
				// Get our UUID
				String uuid = APIFactory.getPhoneApi().getUUID();
				if (uuid == null || uuid.length() == 0) {
					uuid = "***Unknown UUID***";
				}

				// Use the next sequence number
				long expectedSeq = APIFactory.getPhoneApi().getNewSeqNum();

				// Construct message (function 9000 - HEARTBEAT)
				int fun = ANSNote.COMMAND_HEARTBEAT;
				String heartBeatToSend =
						String.format("<ANSNote><rev>%d</rev><seq>%d</seq><uuid>%s</uuid>" +
								"<fun>%d</fun><ackreq>1</ackreq></ANSNote>",
								PROTOCOL_REVISION, expectedSeq, uuid, fun);
				// Prepend message size
				String req = String.format("%08d%s", heartBeatToSend.length(), heartBeatToSend);

				// Reset sequence response ivar for normal operation
				lastHeartbeatSequence = -1;

				// Reset the queue we are waiting on for normal operation
				waitForHeartbeatResponse.clear();
				if (!writeBytes(req.getBytes(UTF8_ENCODING_STRING))) {
					pulseStatus = PULSE_WRITE_FAILURE;
				} else {
					Log.d(LOG_KEY, String.format("Sent HEARTBEAT seq %d uuid %s", expectedSeq, uuid));
					// Wait for the response; processMessageRequest records
					// the sequence number of the HEARTBEAT ack
					long delaySecs = waitForHeartbeatResponse();
					if (lastHeartbeatSequence != expectedSeq) {
						if (lastHeartbeatSequence == -1) {
							Log.e(LOG_KEY, String.format("No response to HEARTBEAT from ANS server in %d seconds", delaySecs));
						} else {
							Log.e(LOG_KEY, String.format("Unexpected response to HEARTBEAT from ANS server in %d seconds", delaySecs));
						}
						// final bad status
						pulseStatus = PULSE_RESPONSE_SEQUENCE_FAILURE;
					}
				}
			} catch (IOException ioex) {
				Log.e(LOG_KEY, String.format("TODO eox: %s", ioex));
				return PULSE_RESPONSE_TIMEOUT_FAILURE;
			}
		}
		return pulseStatus;
	}

	private long waitForHeartbeatResponse() {
		final long startTime = System.currentTimeMillis();
		long deltaSecs;
		final long HEARTBEAT_MAX_WAIT_SECS = 120;
		int retryCycles = 5;
		while (retryCycles > 0) {
			try {
				waitForHeartbeatResponse.poll(HEARTBEAT_MAX_WAIT_SECS, TimeUnit.SECONDS);
				retryCycles = 0;
			} catch (InterruptedException e) {
				Log.d(LOG_KEY, String.format("Wait for HEARTBEAT response interrupted"));
				--retryCycles;
			}
		}
		deltaSecs = (System.currentTimeMillis() - startTime) / 1000;
		return deltaSecs;
	}

	/*
	 * Call ANS server, identifying self and requesting new messages
	 */
	protected void connectToServer() throws Exception {

		// connected
		setStatus(ANS_CONN_STATUS_CONNECTED);

		// send identification for this call to the server
		ANSNote msg = new ANSNote();
		msg.setSeq(APIFactory.getPhoneApi().getNewSeqNum());
		String uuid = APIFactory.getPhoneApi().getUUID();

		if (uuid == null || uuid.length() == 0) {
			uuid = "***Unknown UUID***";
		}
		msg.setUuid(uuid);
		msg.setKeep(getKeep() ? 1 : 0);
		// function 0 - IDENTIFICATION
		msg.setFun(ANSNote.COMMAND_IDENTIFICATION);

		String payloadToSend = String.format("<ANSNote><rev>%d</rev><seq>%d</seq><uuid>%s</uuid><fun>%d</fun>" +
						"<keep>%d</keep></ANSNote>",
				PROTOCOL_REVISION, msg.getSeq(),
				msg.getUuid(), msg.getFun(), msg.getKeep());
		String req = String.format("%08d%s", payloadToSend.length(), payloadToSend);
		if (writeBytes(req.getBytes(UTF8_ENCODING_STRING))) {
			Log.d(LOG_KEY, String.format("Sent IDENTIFICATION seq %d uuid %s", msg.getSeq(), uuid));
			byte[] header = new byte[HEADER_COUNT_LENGTH];

			// Read from the socket 8 bytes, the payload length
			while (readFully(header, HEADER_COUNT_LENGTH)) {
				boolean receivedData = true;
				// Do something with the data just read, on first iteration this should be our <int> byte count
				String byteCountStr = new String(header);
				Log.d(LOG_KEY, "Received Count:" + byteCountStr);

				readMessage:
				{
					int byteCountPayload;
					try {
						byteCountPayload = Integer.parseInt(byteCountStr);
						if (byteCountPayload == 0) {
							Log.e(LOG_KEY, String.format("First %d bytes indicate 0 data bytes, this is not accepted",
									HEADER_COUNT_LENGTH));
							break readMessage;
						}
					} catch (NumberFormatException nfe) {
						// Format of first HEADER_COUNT_LENGTH bytes should always be an integer
						Log.e(LOG_KEY, String.format("First %d bytes are incorrectly formatted, expecting a number",
								HEADER_COUNT_LENGTH));
						break readMessage;
					}

					// Create a byte buffer of size we just got
					byte[] payloadData = new byte[byteCountPayload];
					if (!readFully(payloadData, byteCountPayload)) {
						return;
					}
					String payload = new String(payloadData);

					// Parse the xml
					ANSNote response = parseResponseXml(payload);
					if (response == null) {
						continue;
					}

					Log.d(LOG_KEY, String.format("Received %s", ANSNote.showCommand(response)));

					if (response.getFun() == null) {
						Log.e(LOG_KEY, "Missing function in message!");
						continue;
					}

					// function 0 - IDENTITY_ACK
					if (response.getFun() == ANSNote.COMMAND_IDENTIFICATION) {
						/*
						 * Post identity ack message
						 * Get the server protocol revision
						 */
						if (response.getRev() == null) {
							/* Server doesn't send protocol revision
							 * in message as a tag, so it's old: less than r1
							 */
							serverProtocolRevision = 0;
						} else {
							// establish server's protocol revision level
							serverProtocolRevision = response.getRev();
						}
						// Add it to the queue so the waker of
						// the HEARTBEAT thread knows how to proceed.
						waitForHeartbeatResponse.put(serverProtocolRevision);

						if (!msg.getSeq().equals(response.getSeq())) {
							// Wrong sequence number maybe incorrect ACK
							// or maybe we corrupted our sequence value
							Log.w(LOG_KEY, String.format("Got IDENTIFICATION response, but with wrong sequence number " +
									"(%d), expecting (%d)", response.getSeq(), msg.getSeq()));
						}
						continue;
					}

					if (response.getFun() <= 0) {
						// Bogus message on socket
						continue;
					}

					// function 9999 - NO_MESSAGES_WAITING
					if (response.getFun() != ANSNote.COMMAND_NO_MESSAGES_WAITING) {
						// Need to ack message?
						if (response.getAckreq() != null && response.getAckreq() == 1) {
							payloadToSend = String.format("<ANSNote><rev>%d</rev><seq>%d</seq><fun>%d</fun>" +
											"<uuid>%s</uuid><ackreq>0</ackreq></ANSNote>",
									PROTOCOL_REVISION,
									response.getSeq(), response.getFun(), response.getUuid());
							req = String.format("%08d%s", payloadToSend.length(), payloadToSend);
							if (!writeBytes(req.getBytes(UTF8_ENCODING_STRING))) {
								Log.e(LOG_KEY, "Ack send failed:" + payloadToSend);
								// if something is wrong then stop
								return;
							}
							Log.d(LOG_KEY, String.format("Sent ack, %d bytes", payloadToSend.length()));
						}

						// Handle this message
						processMessageRequest(response);
						continue;
					}

					// On a persistent connection keep reading; otherwise
					// this is returned when all queued messages are processed
					if (getKeep()) {
						Log.d(LOG_KEY, "Unexpected NO_MESSAGES_WAITING command on persistent connection");
						continue;
					}
					Log.d(LOG_KEY, "Processed all our messages, done");
				}
				if (receivedData == false) {
					Log.w(LOG_KEY, "No data received from server!");
				}
				// Stop
				return;
			}
		}
	}

	// Support =======================================================================
	public synchronized boolean writeBytes(byte[] buf) throws IOException {
		boolean ret = false;
		if (!shuttingDown && socket != null && !socket.isClosed()) {
			out.write(buf);
			ret = true;
		}
		return ret;
	}

	public boolean readFully(byte[] buf, int length) throws IOException {
		if (!shuttingDown) {
			int read;
			for (int bytesRead = 0; bytesRead < length; bytesRead += read) {
				read = in.read(buf, bytesRead, length - bytesRead);
				if (read == -1) {
					if (!shuttingDown) {
						throw new IOException("Unexpected EOF");
					} else {
						Log.d(LOG_KEY, "Socket read stopped due to thread signaled to shutdown");
						return false;
					}

				}
			}
			return true;
		}
		return false;
	}

	public synchronized void terminateConnection() {
		this.shuttingDown = true;
		if (this.socket != null) {

			final String threadName = Thread.currentThread().getName();
			Log.d(LOG_KEY + ":terminateConnection", " being called on thread: " + threadName);

			try {
				if (threadName.compareTo("main") != 0) {
					Log.d(LOG_KEY + ":terminateConnection", " closing socket on calling thread: " + threadName);
					this.socket.close();
					this.socket = null;
				} else {
					new CloseSocket().execute();
				}
			} catch (IOException ioex) {
				Log.e(LOG_KEY, "Unexpected socket close exception!", ioex);
			}
		}
	}

	class CloseSocket extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			terminateConnection();
			return null;
		}
	}

	protected synchronized void socketSetup() {
		boolean result = socketSetupInternal();
		if (!result) {
			if (this.socket != null) {
				try {
					final String threadName = Thread.currentThread().getName();
					Log.d(LOG_KEY + ":socketSetup()", " being called on thread: " + threadName);
					if (threadName.compareTo("main") != 0) {
						this.socket.close();
					} else {
						new CloseSocket().execute();
					}
				} catch (IOException ioex) { // cant close w/e
				}
				this.socket = null;
			}
		}
	}

	protected boolean socketSetupInternal() {
		this.socket = null;
		if (shuttingDown) {
			Log.w(LOG_KEY, "Unable to start socket because we are being told to stop!");
			return false;
		}

		// get hostname from property store
		String currentHost = APIFactory.getPropertyStoreApi().getItem("Regisration.Server.Address");
		if (currentHost == null || currentHost.length() == 0) {
			Log.e(LOG_KEY, "Unable to get hostname from property store!");
			return false;
		}
		Log.d(LOG_KEY, "Attempting to open connection to " + currentHost);
		try {
			SSLSocketFactory sslsocketFactory;
			if (this.sslInsecureMode) {
				// open wide open cert trust for development purposes
				Log.w(LOG_KEY, "Insecure cert SSL mode!");
				sslsocketFactory = getWideOpenSSLSocketFactoryForDevTestingOnly();
			} else {
				// use certs that we've defined
				sslsocketFactory = getSelfSignedSSLSocketFactory();
			}
			this.socket = sslsocketFactory.createSocket();
			InetSocketAddress address = new InetSocketAddress(currentHost, ANS_SOCKET_PORT);

			// Persistent connections must remain open
			this.socket.setKeepAlive(getKeep());
			//set low latency mode
			this.socket.setTcpNoDelay(true);

			this.socket.connect(address, 30000);
			this.currentHost = currentHost;

		} catch (SocketTimeoutException iex) {
			Log.e(LOG_KEY, String.format("Socket timed out trying to connect to host %s, Reason:%s", currentHost, iex.getMessage()));
			return false;
		} catch (UnknownHostException iex) {
			Log.e(LOG_KEY, String.format("Don't know about host %s, Reason:%s", currentHost, iex.getMessage()));
			return false;
		} catch (IOException iex) {
			Log.e(LOG_KEY, String.format("Couldn't get I/O for the connection to %s, Reason:%s", currentHost, iex.getMessage()));
			return false;
		} catch (KeyManagementException kme) {
			Log.e(LOG_KEY, String.format("Key management for dev SSL to %s, Reason:%s", currentHost, kme.getMessage()));
			return false;
		} catch (NoSuchAlgorithmException nsae) {
			Log.e(LOG_KEY, String.format("Algorithm management for dev SSL to %s, Reason:%s", currentHost, nsae.getMessage()));
			return false;
		} catch (CertificateException ce) {
			// Bad certificate
			Log.e(LOG_KEY, String.format("Certificate for dev SSL to %s, Reason:%s", currentHost, ce.getMessage()));
			return false;
		}

		if (this.socket != null) {
			try {
				long c = System.currentTimeMillis();
				this.out = socket.getOutputStream();
				Log.d(LOG_KEY, "shakehand cost=" + (System.currentTimeMillis() - c) + "ms");
				this.in = new BufferedInputStream(socket.getInputStream(), 100);
			} catch (IOException ioe) {
				Log.e(LOG_KEY, String.format("Failed getting socket stream for host %s, Reason:%s", currentHost, ioe.getMessage()));
				if (this.out != null) {
					try {
						this.out.close();
					} catch (IOException ioeInner) {
						Log.w(LOG_KEY, String.format("Failed closing socket output stream on error for host %s, " +
								"Reason:%s", currentHost, ioe.getMessage()));
					}
					this.out = null;
				}
				try {
					this.socket.close();
				} catch (IOException ioeInner) {
					Log.w(LOG_KEY, String.format("Failed closing socket stream on error for host %s, Reason:%s",
							currentHost, ioe.getMessage()));
				}
				this.socket = null;
			}
		}
		return this.socket != null;
	}

	public synchronized String getCurrentHost() {
		return this.currentHost == null ? null : new String(this.currentHost);
	}

	private SSLSocketFactory getSelfSignedSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, CertificateException {
		final SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustSelfSignedCertsOnDevice, new SecureRandom());
		// Create the socket factory
		return sc.getSocketFactory();
	}

	private SSLSocketFactory getWideOpenSSLSocketFactoryForDevTestingOnly() throws NoSuchAlgorithmException,
			KeyManagementException {
		final SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new SecureRandom());
		// Create the socket factory
		return sc.getSocketFactory();
	}

	protected void processMessageRequest(ANSNote ansNote) throws Exception {
		// see what the request is
		int function = ansNote.getFun();
		Log.i(LOG_KEY, String.format("Processing ANS request: %s", ANSNote.getCommandTypeAsText(function)));
		switch (function) {
			// 1 - sync
			case ANSNote.COMMAND_UPDATE_NOW:
			// 10 - forced blackout update, then sync
			case ANSNote.COMMAND_FORCE_SYNC:
				if (function == ANSNote.COMMAND_FORCE_SYNC) {
					// force blackout update
					APIFactory.getBlackoutChecker().forceUpdate();
				}
				APIFactory.getSyncAPI().sync();
				break;
			// 2 - device control - lock
			case ANSNote.COMMAND_LOCK:
				DevicePolicyManager dpm =
						(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				if (dpm != null) {
					dpm.lockNow();
				} else {
					Log.e(LOG_KEY, "Unable to get device policy manager. Can't process function " + function);
				}
				break;
			// 3 - device control - wipe
			case ANSNote.COMMAND_WIPE:
				FlavorHelper.performWipe(context);
				break;
			// 4 - encrypt
			case ANSNote.COMMAND_ENCRYPT:
			// 5 - decrypt
			case ANSNote.COMMAND_DECRYPT:
				SecretKey secretKey = null;
				String UUID = APIFactory.getPhoneApi().getUUID();
				if (UUID != null && UUID.length() > 0) {
					byte[] secretKeyBytes = StringHelper.stringToBytes(UUID);
					secretKeyBytes = StringHelper.byteSizeTo8(secretKeyBytes);
					secretKey = new SecretKeySpec(secretKeyBytes, "DES");
				}
				Runnable encryptProc;
				if (function == ANSNote.COMMAND_ENCRYPT) {
					encryptProc = new EncryptProcessorThread(secretKey, sem);
				} else {
					encryptProc = new DecryptProcessorThread(secretKey, sem);
				}
				new Thread(encryptProc).start();

				// TODO: handle response from runnables
				break;
			// 6 - device control - unenroll
			case ANSNote.COMMAND_UNENROLL:
				FlavorHelper.performUnenroll(context);
				break;
			// 7 - enforce lock
			case ANSNote.COMMAND_UNLOCK:
				DevicePolicyManager dpmenforce =
						(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
				if (dpmenforce == null) {
					Log.e(LOG_KEY, "Unable to get device policy manager. Can't process function " + function);
					break;
				}
				ComponentName compName = new ComponentName(context, DeviceAdmin.class);
				boolean active = dpmenforce.isAdminActive(compName);
				if (active) {
					// passcode policy: clear any set to none; we'll then enforce stuff properly after this
					dpmenforce.setPasswordMinimumLength(compName, 0);
					dpmenforce.setPasswordQuality(compName, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

					// clear password to none
					boolean result = dpmenforce.resetPassword("", 0);
					if (result) {
						// Wake the screen
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = pm.newWakeLock(
								PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
						wl.acquire();

						// see if password is sufficient before we enforce it
						boolean sufficient = dpmenforce.isActivePasswordSufficient();

						// now enforce the password again
						APIFactory.getPolicyEnforcement().enforcePasscodePolicies();
						// if the password state changed to sufficient, prompt for a new password
						if (dpmenforce.isActivePasswordSufficient() && !sufficient) {
							// show type password
							Intent intentUpdatePassword = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
							intentUpdatePassword.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// notify the user
							NotificationManager nm =
									(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							if (nm != null) {
								PendingIntent contentIntent = PendingIntent.getActivity(
										context, 0, intentUpdatePassword, 0);
								CharSequence from = context.getString(R.string.app_name);
								context.getString(R.string.passcode_enforcement);
								String tickerText = context.getString(R.string.set_passcode);
								Notification notif = Utils.createNotification(context, from,
										System.currentTimeMillis(), tickerText, contentIntent);
								notif.flags = Notification.FLAG_AUTO_CANCEL;
								nm.notify("AbstractPrioritizedANSSocketThread", 198,
										notif);
							}
						}
						// the screen is awake; let it time out as usual again
						wl.release();
					}
				}
				break;
			// 8 - get content
			case ANSNote.COMMAND_GET_CONTENT:
				String contentID = ansNote.getArg("contentID");
				if (contentID != null && contentID.length() > 0) {
					if (!APIFactory.getTransportApi().getContent(contentID)) {
						Log.e(LOG_KEY, "Failed to call getContent Web Service for function:" + function);
					}
				} else {
					Log.e(LOG_KEY, "Invalid content Id for function:" + function);
				}
				break;
			// 9 - nothing to do
			case ANSNote.COMMAND_OSUPDATE:
				break;
			// 0 - ident ack
			// 9999 - no messages waiting
			case ANSNote.COMMAND_IDENTIFICATION:
			case ANSNote.COMMAND_NO_MESSAGES_WAITING:
				Log.e(LOG_KEY, "Wrong messaged passed for processing:" + function);
				break;
			// 9000 - Pulse ACK
			case ANSNote.COMMAND_HEARTBEAT:
				// Record the sequence number we got from ANS server;
				// issueHeartBeat compares it with the sequence it sent
				lastHeartbeatSequence = ansNote.getSeq();
				// and wake issueHeartBeat, which waits on this queue
				waitForHeartbeatResponse.put(function);
				break;
			// All others
			default:
				Log.e(LOG_KEY, "Unsupported message request function:" + function); // TODO: Send an error back to server?
				break;
		}
	}

/* *****************************
 * XML Parsing
 * ***************************** */

	/**
	 * Process ANS Response in XML
	 *
	 * @param xmlString
	 * @return the parsed message, or null if the sequence or function is missing
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws java.io.IOException
	 */
	protected ANSNote parseResponseXml(String xmlString) throws XmlPullParserException, IOException {
		ANSNote response = new ANSNote();
		StringReader reader = new StringReader(xmlString);
		XmlPullParser parser = Xml.newPullParser();

		parser.setInput(reader);
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "ANSNote");
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("seq")) {
				response.setSeq(extractLongVal(parser, "seq"));
			} else if (name.equals("rev")) {
				response.setRev(extractIntegerVal(parser, "rev"));
			} else if (name.equals("fun")) {
				response.setFun(extractIntegerVal(parser, "fun"));
			} else if (name.equals("msgCount")) {
				response.setMsgCount(extractLongVal(parser, "msgCount"));
			} else if (name.equals("ackreq")) {
				response.setAckreq(extractIntegerVal(parser, "ackreq"));
			} else if (name.equals("uuid")) {
				response.setUuid(extractString(parser, "uuid"));
			} else if (name.equals("funArgs")) {
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						Property p = extractProperty(parser, "property");
						if (p != null) {
							response.addArg(p.getName(), p.getValue());
						}
					}
				}
			} else {
				skip(parser);
			}
		}

		boolean fail = false;
		if (response.getSeq() == null) {
			// always must have a sequence number
			Log.e(LOG_KEY, "Sequence missing from response message!");
			fail = true;
		}
		if (response.getFun() == null) {
			// always must have a function
			Log.e(LOG_KEY, "Function missing from response message!");
			fail = true;
		}

		if (fail) {
			// Not a properly formed message from the server
			response = null;
		}

		return response;
	}

	protected Long extractLongVal(XmlPullParser parser, String elementName)
			throws XmlPullParserException, IOException {
		Long ret = null;

		parser.require(XmlPullParser.START_TAG, null, elementName);
		if (parser.next() == XmlPullParser.TEXT) {
			// If we get text, give it the appropriate type
			String s = parser.getText();
			try {
				ret = Long.parseLong(s);
			} catch (NumberFormatException nfe) {
				// Bad data sent
				Log.e(LOG_KEY, String.format("Bad format for value in %s", elementName));
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, elementName);

		return ret;
	}

	protected Integer extractIntegerVal(XmlPullParser parser, String elementName)
			throws XmlPullParserException, IOException {
		Integer ret = null;

		parser.require(XmlPullParser.START_TAG, null, elementName);
		if (parser.next() == XmlPullParser.TEXT) {
			// If we get text, give it the appropriate type
			String s = parser.getText();
			try {
				ret = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				// Bad data sent
				Log.e(LOG_KEY, String.format("Bad format for value in %s", elementName));
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, elementName);

		return ret;
	}


	protected String extractString(XmlPullParser parser, String elementName)
			throws XmlPullParserException, IOException {
		String ret = null;
		parser.require(XmlPullParser.START_TAG, null, elementName);
		if (parser.next() == XmlPullParser.TEXT) {
			String s = parser.getText();
			ret = s.trim();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, elementName);

		return ret;
	}

	protected Property extractProperty(XmlPullParser parser, String elementName)
			throws XmlPullParserException, IOException {
		Property property = null;

		String key = null;
		String value = null;

		parser.require(XmlPullParser.START_TAG, null, elementName);

		int attrsLen = parser.getAttributeCount();

		for (int i = 0; i < attrsLen; i++) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals("key")) {
				key = parser.getAttributeValue(i);
			}

			if (attrName.equals("value")) {
				value = parser.getAttributeValue(i);
			}
		}

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, null, elementName);

		if (key != null && value != null) {
			property = new Property(key, value);
		}

		return property;
	}

	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	// Utility

	public boolean isPersistent() {
		return getKeep();
	}

	public void setSSLInsecureMode(boolean on) {
		this.sslInsecureMode = on;
	}

	public int getStatus() {
		return this.status;
	}

	public boolean isStartedConnection() {
		return this.didReconnect;
	}

	public int probeANSConnection() {
		return checkForPulse();
	}

	/*
	 * Issue some kind of pulse (status check) on this socket
	 */
	protected abstract int checkForPulse();

	/*
	 * Whether the connection is persistent
	 */
	protected abstract boolean getKeep();

	protected abstract int getMaxTime();
}
