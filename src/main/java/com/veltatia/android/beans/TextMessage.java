/*
 * Holds one sent or received text message with its time in epoch milliseconds, body, size,
 * direction and phone number. The full constructor derives the size from the body. After that,
 * size and body are separate fields that the setters change independently.
 */
package com.veltatia.android.beans;

import java.util.Date;

/**
 * Represents a sent or received text message.
 */
public class TextMessage {

	/**
	 * The date of the text message.
	 */
	private long messageDate;
	/**
	 * The text message.
	 */
	private String message;
	/**
	 * The size of the message.
	 */
	private int messageSize;
	/**
	 * Whether or not this is an inbound message.
	 */
	private boolean isInbound;
	/**
	 * The phone number of the sender or recipient.
	 */
	private String phoneNumber;

	/**
	 * Default constructor.
	 */
	public TextMessage() {

	}

	/**
	 * Fully specified constructor.
	 * 
	 * @param messageDateIn
	 *            The date and time of the message.
	 * @param messageIn
	 *            The message itself.
	 * @param isInboundIn
	 *            Whether or not the message was inbound.
	 * @param phoneNumberIn
	 *            The phone number of the sender or intended recipient of the
	 *            message.
	 */
	public TextMessage(long messageDateIn, String messageIn, boolean isInboundIn, String phoneNumberIn) {
		// messageDate is milliseconds since the epoch, as read by getFormattedMessageDate.
		this.messageDate = messageDateIn;
		this.message = messageIn;
		// The size is the String length in UTF-16 units, so hello gives 5. A null messageIn throws
		// NullPointerException here.
		this.messageSize = message.length();
		this.isInbound = isInboundIn;
		this.phoneNumber = phoneNumberIn;
	}

	/**
	 * Getter returning the message date.
	 * 
	 * @return The message date.
	 */
	public long getMessageDate() {
		return messageDate;
	}

	/**
	 * Setter specifying the message date.
	 * 
	 * @param messageDateIn
	 *            The message date.
	 */
	public void setMessageDate(long messageDateIn) {
		this.messageDate = messageDateIn;
	}

	/**
	 * Creates and returns a human readable string representing the date of the
	 * message.
	 * 
	 * @return String representing the date of the message.
	 */
	public String getFormattedMessageDate() {
		// Date.toString uses the device's default time zone and a fixed English pattern, so the
		// text is not localized.
		return new Date(this.messageDate).toString();
	}

	/**
	 * Getter returning the message.
	 * 
	 * @return The message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Setter specifying the message.
	 * 
	 * @param messageIn
	 *            The message.
	 */
	public void setMessage(String messageIn) {
		// Does not update messageSize. Call setMessageSize to keep the two consistent.
		this.message = messageIn;
	}

	/**
	 * Getter returning the size of the message.
	 * 
	 * @return The size of the message.
	 */
	public int getMessageSize() {
		return messageSize;
	}

	/**
	 * Setter specifying the size of the message.
	 * 
	 * @param messageSizeIn
	 *            The size of the message.
	 */
	public void setMessageSize(int messageSizeIn) {
		// Stored as given, with no link to the current message length.
		this.messageSize = messageSizeIn;
	}

	/**
	 * Getter returning whether of not the message is inbound.
	 * 
	 * @return Whether of not the message is inbound.
	 */
	public boolean getIsInbound() {
		return isInbound;
	}

	/**
	 * Setter specifying whether or not the message is inbound or outbound.
	 * 
	 * @param isInboundIn
	 *            Whether or not the message is inbound or outbound.
	 */
	public void setIsInbound(boolean isInboundIn) {
		// true marks an inbound message and false an outbound one.
		this.isInbound = isInboundIn;
	}

	/**
	 * Getter returning the phone number for the message.
	 * 
	 * @return The phone number for the message.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Setter specifying the phone number of the message.
	 * 
	 * @param phoneNumberIn
	 *            The phone number of the message.
	 */
	public void setPhoneNumber(String phoneNumberIn) {
		// Holds the other party: the sender when inbound, the recipient when outbound.
		this.phoneNumber = phoneNumberIn;
	}

}
