package com.veltatia.android.callback;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.resultprocessor.IWebServiceResult;

public interface ITransportCallback {
	public void process(IContext context);
	public void processLicenseNotFound(IContext context);
	public void processResponse(IWebServiceResult handler,String response);
}
