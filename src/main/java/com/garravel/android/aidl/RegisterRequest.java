/*
 * Parcelable that carries registration details between client and agent: a one-byte response flag,
 * the client name, the agent package and service class, and the client service class and package.
 * Values cross process boundaries through writeToParcel and are rebuilt through CREATOR, which
 * calls the Parcel constructor and so readFromParcel.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterRequest implements Parcelable {
	public RegisterRequest(Parcel in) {
		readFromParcel(in);
	}	
	public RegisterRequest() {	}
	
	
	/**
	 * Zero marks an incoming request that still needs a reply. The client service sets it to 1
	 * before sending the same object back to the agent.
	 */
	private byte isResponse;
	private String clientName;
	private String agentPackageName;
	private String agentServiceClassName;
	private String clientServiceClassName;
	private String clientPackageName;
	
	public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>() {
		public RegisterRequest createFromParcel(Parcel in) {
			return new RegisterRequest(in);
		}
		public RegisterRequest[] newArray(int size) {
			return new RegisterRequest[size];
		}
	};
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them: the byte, then the five
	 * strings. Reordering either method misaligns every field after the change.
	 */
	private void readFromParcel(Parcel in) 
	{
		isResponse = in.readByte();
		clientName = in.readString();
		agentPackageName = in.readString();
		agentServiceClassName = in.readString();
		clientServiceClassName = in.readString();
		clientPackageName = in.readString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors or other special objects are flattened, so no content flags are
		// reported.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(isResponse);
		dest.writeString(clientName);
		dest.writeString(agentPackageName);
		dest.writeString(agentServiceClassName);
		dest.writeString(clientServiceClassName);
		dest.writeString(clientPackageName);
	}
	
	public byte getIsResponse() {
		return isResponse;
	}
	public void setIsResponse(byte newIsResponse) {
		this.isResponse = newIsResponse;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String newClientName) {
		this.clientName = newClientName;
	}
	public String getAgentPackageName() {
		return agentPackageName;
	}
	public void setAgentPackageName(String newAgentPackageName) {
		this.agentPackageName = newAgentPackageName;
	}
	public String getAgentServiceClassName() {
		return agentServiceClassName;
	}
	public void setAgentServiceClassName(String newAgentServiceClassName) {
		this.agentServiceClassName = newAgentServiceClassName;
	}
	public String getClientPackageName() {
		return clientPackageName;
	}
	public void setClientPackageName(String newClientPackageName) {
		this.clientPackageName = newClientPackageName;
	}
	public String getClientServiceClassName() {
		return clientServiceClassName;
	}
	public void setClientServiceClassName(String newClientServiceClassName) {
		this.clientServiceClassName = newClientServiceClassName;
	}


}
