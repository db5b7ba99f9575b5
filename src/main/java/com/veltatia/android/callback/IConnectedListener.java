package com.veltatia.android.callback;

public interface IConnectedListener {

	void onConnected(boolean firstConnect);

	void onDisconnected();

}
