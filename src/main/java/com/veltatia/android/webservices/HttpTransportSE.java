/*
 * The app's SOAP transport: AndroidHTTPClient sends the request itself and hands the reply's bytes
 * to myParseResponse, which reads them with the framework's XmlPullParser (namespaces on) into the
 * given envelope, whose bodyIn then holds the reply's Body.
 */
package com.veltatia.android.webservices;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	/**
	 * The service's address; the reply is read from the stream the caller passes, so no connection
	 * is made with it here.
	 */
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Parses a whole SOAP reply from is into envelope. A reply that is not a SOAP envelope throws
	 * XmlPullParserException, and a SOAP Fault throws IOException.
	 */
	public void myParseResponse(SoapEnvelope envelope, InputStream is) throws IOException,
			XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(is, null);
		envelope.parse(parser);
	}
}
