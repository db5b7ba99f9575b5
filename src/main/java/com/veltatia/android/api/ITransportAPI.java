/*
 * Server transport operations, most matching a SOAP operation name in ISoapConstants.
 * AbstractAPIFactory serves SoapTransportAPI as the implementation. Several calls come as pairs: a
 * form that returns a boolean and a form that reports through an ITransportCallback.
 */
package com.veltatia.android.api;

import com.veltatia.android.beans.SoftwareBean;
import com.veltatia.android.callback.ITransportCallback;

import java.util.List;

public interface ITransportAPI {
    /**
     * Takes the server's host name and returns a boolean.
     */
    boolean init(String hostName);

    boolean sync();

    boolean registerEx();

    boolean setSoftware(List<SoftwareBean> list);

    void setSoftware(List<SoftwareBean> list, ITransportCallback callback);

    boolean setRemovedSoftware(List<SoftwareBean> list);

    void setRemovedSoftware(List<SoftwareBean> list, ITransportCallback callback);

    boolean getPolicies();

    boolean getContent(String contentID);

    boolean downloadEULA();

    boolean downloadLicenseKey();

    void isPolicyAvailable(ITransportCallback callback);

    boolean isPolicyAvailable();

    void close();

    void getCustomProperties();

    void getGoogleC2DMAccount(ITransportCallback callback);

    boolean getGoogleC2DMAccount();

    /**
     * Takes the remote connection status and the device uuid as strings.
     */
    boolean remoteConnect(String remoteStatus, String uuid);
}
