/*
 * Pairs an integer result code with a description and turns the code into localized text. The
 * constants list the codes. getDescription maps each handled code to a string resource and stores
 * that text in the description field before returning it. As a result, text passed to a
 * constructor or to setDescription is replaced on the next getDescription call.
 */
package com.veltatia.android.beans;

import android.content.Context;

import com.veltatia.android.R;
import com.veltatia.android.StartActivity;

public class MessageBean {

	/**
	 * Result codes run from 0 down to -21, with -99 set apart. getDescription has cases only for 0
	 * through -20.
	 */
	public final static int CODE_SUCCESS = 0;

	public final static int CODE_PHONE_NUMBER_NULL = -1;

	public final static int CODE_PHONE_NUMBER_INVALID = -2;

	public final static int CODE_SERIAL_NUMBER_INVALID = -3;
	
	public final static int CODE_DUPLICATE_UUID = -4;
	
	public final static int CODE_UUID_INVALID = -5;
	
	public final static int CODE_NO_LICENSE = -6;
	
	public final static int CODE_PASSWORD_INVALID = -7;

	public final static int CODE_ENROLLMENT_ID_INVALID = -8;
	
	public final static int CODE_AUTHENTICATION_INVALID = -9;
	
	public final static int CODE_INITIAL_FOLDER_INVALID = -10;
	
	public final static int CODE_DEVICE_ENROLLED_COMPANY = -11;
	
	public final static int CODE_SERVER_BUSY_TRY_LATER = -12;

	public final static int CODE_LDAP_ENROLL_AUTH_FAILED = -13;
	
	public final static int CODE_LDAP_ENROLL_NOT_IN_GROUP = -14;
	
	public final static int CODE_LDAP_ENROLL_UNSPEC_ERROR = -15;

	public final static int CODE_DEVICE_IN_UNASSIGNED = -16;
	
	public final static int CODE_UNABLE_TO_DETERMINE_CONFIGURATION = -17;
	
	public final static int CODE_GET_POLICIES_UNSPEC_ERROR = -18;
	
	public final static int CODE_UNABLE_TO_SAVE_DEVICE = -19;

	public final static int CODE_DEVICE_NO_IDENTITY = -20;

	/**
	 * There is no case for this code in getDescription, so it and CODE_NOT_ENROLLED both map to
	 * the unknown string.
	 */
	public final static int CODE_INVALID_CERT = -21;

	public final static int CODE_NOT_ENROLLED = -99;
	
	
	/**
	 * Result code. It stays 0 unless set through the two-argument constructor or setError.
	 */
	private int error;

	private String description;

	public MessageBean(String newDescription, int newError) {
		this.description = newDescription;
		this.error = newError;
	}

	/**
	 * error stays at its default 0, which getDescription treats as CODE_SUCCESS.
	 */
	public MessageBean(String newDescription) {
		this.description = newDescription;
	}

	public String getDescription() {
		// Reads the context from the static StartActivity.activity, which must be set before this
		// is called. Use the overload when a Context is at hand.
		Context context = StartActivity.activity.getApplicationContext();
		return getDescription(context);
	}

	public String getDescription(Context context) {

		// Example: error -12 selects web_service_code_12. For -1 to -20 the resource number is the
		// code's absolute value, and any other value selects web_service_code_unknown.
		switch (error) {
		case CODE_SUCCESS:
			description = context.getString(R.string.web_service_code_0);
			break;
		case CODE_PHONE_NUMBER_NULL:
			description = context.getString(R.string.web_service_code_1);
			break;
		case CODE_PHONE_NUMBER_INVALID:
			description = context.getString(R.string.web_service_code_2);
			break;
		case CODE_SERIAL_NUMBER_INVALID:
			description = context.getString(R.string.web_service_code_3);
			break;
		case CODE_DUPLICATE_UUID:
			description = context.getString(R.string.web_service_code_4);
			break;
		case CODE_UUID_INVALID:
			description = context.getString(R.string.web_service_code_5);
			break;
		case CODE_NO_LICENSE:
			description = context.getString(R.string.web_service_code_6);
			break;
		case CODE_PASSWORD_INVALID:
			description = context.getString(R.string.web_service_code_7);
			break;
		case CODE_ENROLLMENT_ID_INVALID:
			description = context.getString(R.string.web_service_code_8);
			break;
		case CODE_AUTHENTICATION_INVALID:
			description = context.getString(R.string.web_service_code_9);
			break;
		case CODE_INITIAL_FOLDER_INVALID:
			description = context.getString(R.string.web_service_code_10);
			break;
		case CODE_DEVICE_ENROLLED_COMPANY:
			description = context.getString(R.string.web_service_code_11);
			break;
		case CODE_SERVER_BUSY_TRY_LATER:
			description = context.getString(R.string.web_service_code_12);
			break;
		case CODE_LDAP_ENROLL_AUTH_FAILED:
			description = context.getString(R.string.web_service_code_13);
			break;
		case CODE_LDAP_ENROLL_NOT_IN_GROUP:
			description = context.getString(R.string.web_service_code_14);
			break;
		case CODE_LDAP_ENROLL_UNSPEC_ERROR:
			description = context.getString(R.string.web_service_code_15);
			break;
		case CODE_DEVICE_IN_UNASSIGNED:
			description = context.getString(R.string.web_service_code_16);
			break;
		case CODE_UNABLE_TO_DETERMINE_CONFIGURATION:
			description = context.getString(R.string.web_service_code_17);
			break;
		case CODE_GET_POLICIES_UNSPEC_ERROR:
			description = context.getString(R.string.web_service_code_18);
			break;
		case CODE_UNABLE_TO_SAVE_DEVICE:
			description = context.getString(R.string.web_service_code_19);
			break;
		case CODE_DEVICE_NO_IDENTITY:
			description = context.getString(R.string.web_service_code_20);
			break;
		default:
			description = context.getString(R.string.web_service_code_unknown);
			break;
		}

		// The field now holds the looked-up text, replacing whatever was set before.
		return description;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public int getError() {
		return error;
	}

	/**
	 * Changing the code changes what the next getDescription call returns.
	 */
	public void setError(int newError) {
		this.error = newError;
	}
}
