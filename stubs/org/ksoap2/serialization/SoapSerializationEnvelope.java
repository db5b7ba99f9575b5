/*
 * Stand-in for the kSOAP2 library (org.ksoap2), which no registry here serves: a small working
 * replacement written from this app's callers. It reads the content of a SOAP 1.1 Body into
 * bodyIn: the Body's first element becomes a SoapObject named after the element (or its
 * xsi:type); below it, an element with child elements becomes a SoapObject named after its
 * xsi:type ("anyType" without one), an element with only text becomes a SoapPrimitive, and an
 * element with xsi:nil="true" becomes null. A SOAP Fault in the Body is thrown as an IOException
 * carrying its faultcode and faultstring, so the request counts as failed.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	@Override
	protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		// An empty Body leaves bodyIn null.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			return;
		}
		if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
			throw readFault(parser);
		}
		Object body = read(parser, parser.getName(), true);
		bodyIn = body;
		// Only the first element of the Body is read; any others are passed over.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			skip(parser);
		}
	}

	/**
	 * Reads the element the parser stands on, up to its end tag. defaultName names a SoapObject
	 * whose element has no xsi:type; asObject makes an element without child elements an empty
	 * SoapObject rather than a SoapPrimitive.
	 */
	private Object read(XmlPullParser parser, String defaultName, boolean asObject)
			throws IOException, XmlPullParserException {
		String nil = parser.getAttributeValue(XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil)) {
			skip(parser);
			return null;
		}
		String type = parser.getAttributeValue(XSI, "type");
		String name = type != null ? type.substring(type.indexOf(':') + 1) : defaultName;

		SoapObject object = asObject ? new SoapObject(name) : null;
		StringBuilder text = new StringBuilder();
		int event = parser.next();
		while (event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(name);
				}
				String propertyName = parser.getName();
				object.addProperty(propertyName, read(parser, "anyType", false));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
			event = parser.next();
		}
		// Text beside child elements is only the indentation between them.
		if (object != null) {
			return object;
		}
		return new SoapPrimitive(text.toString());
	}

	private IOException readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		String faultCode = null;
		String faultString = null;
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("faultcode".equals(name)) {
				faultCode = parser.nextText();
			} else if ("faultstring".equals(name)) {
				faultString = parser.nextText();
			} else {
				skip(parser);
			}
		}
		return new IOException("SOAP Fault " + faultCode + ": " + faultString);
	}
}
