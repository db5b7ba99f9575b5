package com.veltatia.android.callback;

public interface ISuccessFindLocationListener {
    public void onSuccessFindLocation(boolean result, String error, double longitude, double latitude);
}
