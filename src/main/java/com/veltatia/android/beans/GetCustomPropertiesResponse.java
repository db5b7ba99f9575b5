/*
 * Holds the custom-properties reply: error code, description, uuid and the custom properties the
 * server sent, all null until set.
 */
package com.veltatia.android.beans;

import com.veltatia.android.utils.Property;

import java.util.List;

public class GetCustomPropertiesResponse {

	Integer error;

	String description;

	String uuid;

	List<Property> customProperties;

	public Integer getError() {
		return error;
	}

	public void setError(Integer newError) {
		this.error = newError;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public void setUuid(String newUuid) {
		this.uuid = newUuid;
	}

	public List<Property> getCustomProperties() {
		return customProperties;
	}

	public void setCustomProperties(List<Property> newCustomProperties) {
		this.customProperties = newCustomProperties;
	}

}
