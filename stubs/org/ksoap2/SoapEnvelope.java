/*
 * Stand-in for the kSOAP2 library (org.ksoap2), which no registry here serves: a small working
 * replacement written from this app's callers. SoapEnvelope reads the frame of a SOAP 1.1 reply
 * (Envelope, an optional Header, Body) from an XmlPullParser with namespace processing on, and
 * leaves the Body's content to parseBody, which SoapSerializationEnvelope fills into bodyIn.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

	/** SOAP 1.1, the only version this app speaks. */
	public static final int VER11 = 110;

	/** Namespace of the SOAP 1.1 Envelope, Header, Body and Fault elements. */
	protected static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Namespace of the xsi:type and xsi:nil attributes. */
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The parsed content of the reply's Body; null until parse has run. */
	public Object bodyIn;

	/**
	 * Only SOAP 1.1 (VER11) replies are read: the one version this app asks for.
	 */
	public SoapEnvelope(int version) {
	}

	/**
	 * Reads a whole reply: the parser must stand before the Envelope start tag. A Header is
	 * skipped; the Body's content goes to parseBody.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		parseBody(parser);
		parser.require(XmlPullParser.END_TAG, ENV, "Body");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ENV, "Envelope");
	}

	/**
	 * Called with the parser on the first tag inside Body (its end tag when the Body is empty);
	 * must leave it on the Body's end tag.
	 */
	protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

	/** Moves from a start tag to its matching end tag. */
	protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
	}
}
