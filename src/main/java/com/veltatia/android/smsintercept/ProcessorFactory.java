package com.veltatia.android.smsintercept;

public class ProcessorFactory 
{
	private ProcessorFactory()
	{
	}
}
