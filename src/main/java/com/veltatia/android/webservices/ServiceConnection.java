/*
 * The calls a SOAP transport makes on its HTTP connection; ServiceConnectionSE implements them over
 * an HttpURLConnection.
 */
package com.veltatia.android.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {

	void connect() throws IOException;

	void setConnectTimeout(int timeout);

	void disconnect();

	void setRequestProperty(String key, String value);

	void setRequestMethod(String method) throws IOException;

	OutputStream openOutputStream() throws IOException;

	InputStream openInputStream() throws IOException;

	InputStream getErrorStream();
}
