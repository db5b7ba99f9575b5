/*
 * Holds device registration and status state. It offers string getter/setter pairs for connection,
 * sync, apply-file, apply-software and set-information status, plus key/value update and delete, a
 * sequence-number source and a context property lookup. It also exposes RxJava observables for
 * status strings and ANS status integers, and a method to clear the subjects behind them.
 */
package com.veltatia.android.api;

import android.content.Context;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.callback.IQueryCallback;

import rx.Observable;

public interface IPhoneAPI {
    boolean isRegistered();

    IContext getContext();

    boolean query(IQueryCallback qcb, Context context);

    String getContextProperty(String property);

    String getUUID();

    void update(String key, String val);

    void delete(String key);

    void setConnectStatus(String status);

    String getConnectStatus();

    void setSyncStatus(String status);

    void setSyncStatus(String status, boolean updateStatus);

    String getSyncStatus();

    void setApplyFileStatus(String status);

    String getApplyFileStatus();

    void setApplySoftwareStatus(String status);

    String getApplySoftwareStatus();

    void setSetInformationStatus(String status);

    String getSetInformationStatus();

    long getNewSeqNum();

    Observable<String> statusObservable();

    Observable<Integer> ansStatusObservable();

    void setAnsStatus(int new_status);

    void clearSubjects();
}
