/*
 * Stand-in for the kSOAP2 library (org.ksoap2), which no registry here serves: a small working
 * replacement written from this app's callers. A SoapObject is one element of a SOAP reply that
 * holds child elements: its type name and its children in document order, each a name with a
 * SoapObject, a SoapPrimitive or null (xsi:nil) as value. toString gives the form that
 * SoapResponseDecoder splits: "Type{name=value; name=Type{...}; }".
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String name;
	private final List<String> propertyNames = new ArrayList<String>();
	private final List<Object> propertyValues = new ArrayList<Object>();

	/**
	 * name is the local part of the element's xsi:type, "anyType" when it has none, or, for the
	 * Body's element, the element's own name.
	 */
	SoapObject(String name) {
		this.name = name;
	}

	void addProperty(String propertyName, Object value) {
		propertyNames.add(propertyName);
		propertyValues.add(value);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (int i = 0; i < propertyValues.size(); i++) {
			sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
