/*
 * One entry of the history log: a name and value with its date string, all null until set.
 */
package com.veltatia.android.beans;

public class LogItem {

	private String name;

	private String value;

	private String dateStr;

	public void setName(String newName) {
		this.name = newName;
	}

	public void setValue(String newValue) {
		this.value = newValue;
	}

	public void setDateStr(String newDateStr) {
		this.dateStr = newDateStr;
	}

}
