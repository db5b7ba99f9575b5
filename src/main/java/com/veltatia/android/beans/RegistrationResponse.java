/*
 * Public fields for a registration result: error code, description, uuid and useANS text.
 */
package com.veltatia.android.beans;

public class RegistrationResponse {
	public Integer error;
	public String description;
	public String uuid;
	public String useANS;
}
