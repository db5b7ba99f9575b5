/*
 * Adapts an HttpURLConnection to the ServiceConnection interface by forwarding each call to it.
 * The constructor creates the connection with input and output enabled and caching off. Callers
 * must then set the method, headers and timeout before connect or opening streams, since
 * HttpURLConnection rejects those settings once connected.
 */
package com.veltatia.android.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple wrapper around HTTPConnection to adapt it to the ServiceConnection
 * interface.
 */
public class ServiceConnectionSE implements ServiceConnection {

    private HttpURLConnection connection;

    /**
     * Creating the connection object does no network I/O. The cast fails with ClassCastException
     * for URLs whose scheme is neither http nor https.
     */
    public ServiceConnectionSE(String url) throws IOException {
        this.connection = (HttpURLConnection) new URL(url).openConnection();
        this.connection.setUseCaches(false);
        this.connection.setDoOutput(true);
        this.connection.setDoInput(true);
    }

    @Override
    public void connect() throws IOException {
        this.connection.connect();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        this.connection.setConnectTimeout(timeout);
    }

    @Override
    public void disconnect() {
        this.connection.disconnect();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * Returns null when the server sent no error body, which is what HttpURLConnection returns
     * when there is no error or no connection.
     */
    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

}
