/*
 * Records voice minutes, data bytes and text characters sent and received, along with a start time
 * and the mobile traffic counters read at that start. A new instance snapshots the current time
 * and the TrafficStats mobile totals. The full constructor and the setters let supplied values
 * replace them.
 */
package com.veltatia.android.beans;

import android.net.TrafficStats;

import java.util.Date;

public class ResourceUsageBean {
	
	/**
	 * Field initializers run before either constructor body. Every instance therefore reads the
	 * clock and TrafficStats, even when the full constructor then overwrites these values.
	 */
	private long startDate = new Date().getTime();
	
	/**
	 * Device-wide mobile byte totals since boot from TrafficStats. TrafficStats.UNSUPPORTED (-1)
	 * is stored where the device cannot report them.
	 */
	private long startDataBytesSent = TrafficStats.getMobileTxBytes();
	private long startDataBytesReceived = TrafficStats.getMobileRxBytes();
	
	/**
	 * The usage counters start at zero and change only through the setters or the full
	 * constructor. Nothing here accumulates them.
	 */
	private int voiceMinutesOutgoing = 0;
	private int voiceMinutesIncoming = 0;
	
	private long dataBytesSent = 0;
	private long dataBytesReceived = 0;
	
	private long textCharactersSent = 0;
	private long textCharactersReceived = 0;

	public ResourceUsageBean(){
		
	}
	
	/**
	 * The argument order is start date, start sent, start received, outgoing and incoming minutes,
	 * data sent and received, then text sent and received. Swapping adjacent values of the same
	 * type still compiles.
	 */
	public ResourceUsageBean(long startDateIn, long startDataBytesSentIn, long startDataBytesReceivedIn,
			int voiceMinutesOutgoingIn, int voiceMinutesIncomingIn, long dataBytesSentIn, long dataBytesReceivedIn,
			long textCharactersSentIn, long textCharactersReceivedIn){
		this.startDate = startDateIn;
		this.startDataBytesSent = startDataBytesSentIn;
		this.startDataBytesReceived = startDataBytesReceivedIn;
		this.voiceMinutesOutgoing = voiceMinutesOutgoingIn;
		this.voiceMinutesIncoming = voiceMinutesIncomingIn;
		this.dataBytesSent = dataBytesSentIn;
		this.dataBytesReceived = dataBytesReceivedIn;
		this.textCharactersSent = textCharactersSentIn;
		this.textCharactersReceived = textCharactersReceivedIn;
	}
	
	public long getStartDate() {
		return startDate;
	}
	public void setStartDate(long startDateIn) {
		this.startDate = startDateIn;
	}
	public long getStartDataBytesSent() {
		return startDataBytesSent;
	}
	public void setStartDataBytesSent(long startDataBytesSentIn) {
		this.startDataBytesSent = startDataBytesSentIn;
	}
	public long getStartDataBytesReceived() {
		return startDataBytesReceived;
	}
	public void setStartDataBytesReceived(long startDataBytesReceivedIn) {
		this.startDataBytesReceived = startDataBytesReceivedIn;
	}
	public int getVoiceMinutesOutgoing() {
		return voiceMinutesOutgoing;
	}
	public void setVoiceMinutesOutgoing(int voiceMinutesOutgoingIn) {
		this.voiceMinutesOutgoing = voiceMinutesOutgoingIn;
	}
	public int getVoiceMinutesIncoming() {
		return voiceMinutesIncoming;
	}
	public void setVoiceMinutesIncoming(int voiceMinutesIncomingIn) {
		this.voiceMinutesIncoming = voiceMinutesIncomingIn;
	}
	public long getDataBytesSent() {
		return dataBytesSent;
	}
	public void setDataBytesSent(long dataBytesSentIn) {
		this.dataBytesSent = dataBytesSentIn;
	}
	public long getDataBytesReceived() {
		return dataBytesReceived;
	}
	public void setDataBytesReceived(long dataBytesReceivedIn) {
		this.dataBytesReceived = dataBytesReceivedIn;
	}
	public long getTextCharactersSent() {
		return textCharactersSent;
	}
	public void setTextCharactersSent(long textCharactersSentIn) {
		this.textCharactersSent = textCharactersSentIn;
	}
	public long getTextCharactersReceived() {
		return textCharactersReceived;
	}
	public void setTextCharactersReceived(long textCharactersReceivedIn) {
		this.textCharactersReceived = textCharactersReceivedIn;
	}

}
