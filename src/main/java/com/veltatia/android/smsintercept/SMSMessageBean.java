package com.veltatia.android.smsintercept;

public class SMSMessageBean
{
	private String messageDateTime 		= "";
	private String messageSender 		= "";
	private String messageBody 	 		= "";
	private String processKey	 		= "";
	private String replyTo		 		= "";
	private String uuid			 		= "";
	private long timestampMillis 		= 0;
	private String originatingAddress	= "";
	
	public SMSMessageBean()
	{
		
	}
	
	public SMSMessageBean(String newMessageDateTime, String newMessageSender, String newMessageBody)
	{
		messageDateTime 	= newMessageDateTime;
		messageSender 		= newMessageSender;		
		messageBody 		= newMessageBody;				
	}
	
	public String getMessageDateTime()
	{
		return messageDateTime;
	}
	
	public void setMessageDateTime(String newMessageDateTime)
	{
		messageDateTime = newMessageDateTime;
	}
	
	public String getMessageSender()
	{
		return messageSender;
	}
	
	public void setMessageSender(String newMessageSender)
	{
		messageSender = newMessageSender;
	}
	
	public String getMessageBody()
	{
		return messageBody;
	}
	
	public void setMessageBody(String newMessageBody)
	{
		messageBody = newMessageBody;
	}
	
	public String getProcessKey()
	{
		return processKey;
	}
	
	public void setProcessKey(String newProcessKey)
	{
		processKey = newProcessKey;
	}
	
	public String getReplyTo()
	{
		return replyTo;
	}
	
	public void setReplyTo(String newReplyTo)
	{
		replyTo = newReplyTo;
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public void setUuid(String newUuid)
	{
		uuid = newUuid;
	}
	
	public long getTimestampMillis()
	{
		return timestampMillis;
	}
	
	public void setTimestampMillis(long newTimestampMillis)
	{
		timestampMillis = newTimestampMillis;
	}
	
	public String getOriginatingAddress()
	{
		return originatingAddress;
	}
	
	public void setOriginatingAddress(String newOriginatingAddress)
	{
		originatingAddress = newOriginatingAddress;
	}	
	
}
