/*
 * The answer to a call between this app and the mail agent over IMDMAgentService and
 * IMDMClientService: a response code (0 means done) and a message. Parcelable, so it crosses the
 * binder.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceResponse implements Parcelable {
	public ServiceResponse(int code, String msg) {
		responseCode = code;
		responseMessage = msg;
	}

	private ServiceResponse(Parcel in) {
		responseCode = in.readInt();
		responseMessage = in.readString();
	}

	private int responseCode;
	private String responseMessage;

	public static final Parcelable.Creator<ServiceResponse> CREATOR = new Parcelable.Creator<ServiceResponse>() {
		public ServiceResponse createFromParcel(Parcel in) {
			return new ServiceResponse(in);
		}
		public ServiceResponse[] newArray(int size) {
			return new ServiceResponse[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(responseCode);
		dest.writeString(responseMessage);
	}

	public int getResponseCode() {
		return responseCode;
	}
	public String getResponseMessage() {
		return responseMessage;
	}
}
