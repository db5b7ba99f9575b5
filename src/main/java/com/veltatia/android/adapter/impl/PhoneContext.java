/*
 * The IContext the adapters, the phone API and the result processors fill: a set of Property
 * objects keyed by name, kept in the order the names were first added. update adds a property or
 * replaces the one of the same name; two contexts are equal when they hold the same names with the
 * same values, whatever the order.
 */
package com.veltatia.android.adapter.impl;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.utils.Property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhoneContext implements IContext {

	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	/**
	 * A new list on each call, so callers may iterate it while the context changes.
	 */
	@Override
	public List<Property> getProperties() {
		return new ArrayList<Property>(properties.values());
	}

	@Override
	public void update(Property property) {
		properties.put(property.getName(), property);
	}

	/**
	 * Updates this context with each property of the other; names in both take the other's value.
	 */
	@Override
	public void addAll(IContext context) {
		for (Property property : context.getProperties()) {
			update(property);
		}
	}

	/**
	 * Removes every property whose name starts with bulkKey, for example "RemoteBluetooth.Devices"
	 * removes the count and all the numbered device entries.
	 */
	@Override
	public void removeBulkProperties(String bulkKey) {
		Iterator<String> names = properties.keySet().iterator();
		while (names.hasNext()) {
			if (names.next().startsWith(bulkKey)) {
				names.remove();
			}
		}
	}

	/**
	 * The stored property itself, or null when the name is not present.
	 */
	@Override
	public Property get(String propName) {
		return properties.get(propName);
	}

	@Override
	public void remove(String propName) {
		properties.remove(propName);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PhoneContext)) {
			return false;
		}
		return properties.equals(((PhoneContext) other).properties);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}
}
