/*
 * Stand-in for the kSOAP2 library (org.ksoap2), which no registry here serves: a small working
 * replacement written from this app's callers. A SoapPrimitive is one element of a SOAP reply
 * that holds only text; toString gives that text ("" for an empty element).
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
