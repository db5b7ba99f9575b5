/*
 * Holds the install-certificate reply: a description and an integer error code, both null until
 * set.
 */
package com.veltatia.android.beans;

public class InstallCertResponse {

	String description;

	Integer error;

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public Integer getError() {
		return error;
	}

	public void setError(Integer newError) {
		this.error = newError;
	}

}
