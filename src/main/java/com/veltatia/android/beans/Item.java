/*
 * One row of the sync history: a property name and value with the time stamp of the sync that
 * recorded it.
 */
package com.veltatia.android.beans;

public class Item {

	private String name;

	private String value;

	private String timeStamp;

	public Item(String newName, String newValue, String newTimeStamp) {
		this.name = newName;
		this.value = newValue;
		this.timeStamp = newTimeStamp;
	}

	public String getName() {
		return name;
	}

}
