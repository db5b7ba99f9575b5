package com.veltatia.android;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin receiver: the component that the passcode, lock and wipe policies are
 * applied as (res/xml/device_admin.xml lists them).
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
