/*
 * Keeps an in-memory record of the Bluetooth devices that are ACL-connected right now, keyed by
 * MAC address, built from the broadcast intents passed to updateFromReiver. Each cached device
 * keeps a string map of MAC, Name, deviceType and serviceType, read from the device in the intent.
 * Registered callbacks get onChange whenever a device is added or removed, when the cache is
 * cleared because the adapter turns off, or when onNetworkConnected is called. saveToContext
 * publishes the cached devices that are also bonded into an IContext as numbered
 * RemoteBluetooth.Devices properties, replacing the previous snapshot.
 */
package com.veltatia.android.api.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;

import com.veltatia.android.adapter.IContext;
import com.veltatia.android.api.RemoteBTDeviceStore;
import com.veltatia.android.api.RemoteBluetoothEventCallback;
import com.veltatia.android.utils.Logger;
import com.veltatia.android.utils.Property;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoteBluetoothStoreImpl implements RemoteBTDeviceStore {

    private static Logger logger = Logger.getLogger(RemoteBluetoothStoreImpl.class);
    /**
     * Connected devices keyed by MAC address. Entries are added on ACL connect and dropped on
     * disconnect, and all of them are cleared when the adapter turns off.
     */
    private Map<String, BluetoothConnectedDevice> connectedDevices = new Hashtable<String, BluetoothConnectedDevice>();
    /**
     * Listeners are notified in registration order. A listener registered twice is notified twice,
     * and removeCallback drops only its first occurrence.
     */
    private List<RemoteBluetoothEventCallback> callbacks = new ArrayList<RemoteBluetoothEventCallback>();


    private void saveBtToFile(BluetoothDevice device, String action) throws Exception {
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        byte[] contents = parcel.marshall();
        FileOutputStream fout = new FileOutputStream("/mnt/sdcard/testBT_" + device.getAddress() + "_" + device.getBondState() + "_" + action + ".parcel");
        fout.write(contents);
        fout.flush();
        fout.close();
    }

    @Override
    public void registerCallback(RemoteBluetoothEventCallback callBack) {
        callbacks.add(callBack);
    }

    /**
     * Callbacks fire only when the set of cached MACs changes. A repeated connect for a known MAC
     * refreshes its properties without notifying anyone, and a disconnect for an unknown MAC does
     * nothing.
     */
    @Override
    public void updateFromReiver(Intent intent) {
        String action = intent.getAction();
        boolean changed = false;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing state extra reads as ERROR, which falls to the default branch. It is
            // ignored like every state other than off and turning off.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (!connectedDevices.isEmpty()) {
                        connectedDevices.clear();
                        changed = true;
                        logger.debug("bluetooth disable,then clear cache");
                    }
                    break;
                default:
            }
        } else {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Device events without a usable MAC are dropped before any cache change, since the
            // MAC is the map key.
            if (device == null || device.getAddress() == null || device.getAddress().length() == 0) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                logger.debug("conn with " + device.getAddress() + " and bondState=" + device.getBondState());
                BluetoothConnectedDevice connectedDevice = connectedDevices.get(device.getAddress());
                if (connectedDevice == null) {
                    connectedDevice = new BluetoothConnectedDevice();
                    connectedDevices.put(device.getAddress(), connectedDevice);
                    changed = true;
                    logger.debug("add a connected BT device:" + device.getAddress());
                }
                // This runs for both new and known devices, so a reconnect replaces the stored
                // properties with the device's current name and class.
                connectedDevice.updateProps(intent);

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                logger.debug("disconn with " + device.getAddress() + " and bondState=" + device.getBondState());
                if (connectedDevices.containsKey(device.getAddress())) {
                    connectedDevices.remove(device.getAddress());
                    changed = true;
                    logger.debug("remove un connected BT device:" + device.getAddress());
                }
            }
        }
        if (changed) {
            for (RemoteBluetoothEventCallback callback : callbacks) {
                logger.debug("Remoted connecting device change,trigger change for callback:" + callback.toString());
                callback.onChange();
            }
        }

    }

    @Override
    public void onNetworkConnected() {
        if (callbacks != null) {
            for (RemoteBluetoothEventCallback callback : callbacks) {
                logger.debug("network connecting device change,trigger change for callback:" + callback.toString());
                callback.onChange();
            }
        }
    }

    /**
     * The adapter's bonded devices serve as the pairing list. With no adapter, or a disabled one,
     * the list is empty, so the overload below still removes the old properties and writes
     * nothing.
     */
    @Override
    public void saveToContext(IContext context) {
        List<String> pairedMacAddress = new ArrayList<String>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
        } else if (mBluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                pairedMacAddress.add(device.getAddress());
            }
        }
        saveToContext(context, pairedMacAddress);
    }

    @Override
    public void saveToContext(IContext context, List<String> pairedMacAddress) {
        // With a null context or a null list, nothing is removed or written.
        if (context != null && pairedMacAddress != null) {
            resetConnectedBTCtx(context);
            Map<String, BluetoothConnectedDevice> tempMap = new HashMap<String, RemoteBluetoothStoreImpl.BluetoothConnectedDevice>();
            for (String mac : pairedMacAddress) {
                // Only devices that are both connected and in the given list are published. A
                // connected device that is not in the list is skipped.
                if (connectedDevices.containsKey(mac)) {
                    tempMap.put(mac, connectedDevices.get(mac));
                }
            }
            int size = tempMap.size();
            int index;
            if (size > 0) {
                // The count is written only when it is nonzero. With no matches, the context keeps
                // only the removal done above and gets no count.
                context.update(new Property("RemoteBluetooth.Devices", String.valueOf(size)));
                Set<String> keys = tempMap.keySet();
                index = 1;
                // Indices start at 1 and follow the HashMap's iteration order, not the order of
                // pairedMacAddress. For two matches this writes RemoteBluetooth.Devices=2, then
                // RemoteBluetooth.Devices.1.MAC, RemoteBluetooth.Devices.1.Name and so on, then
                // the same keys under .2.
                for (String key : keys) {
                    BluetoothConnectedDevice connectedDevice = tempMap.get(key);
                    if (connectedDevice != null) {
                        // The Hashtable's own lock, so a reconnect cannot clear or refill it mid-read.
                        synchronized (connectedDevice.props) {
                            Set<String> keys4Device = connectedDevice.props.keySet();
                            for (String key4Device : keys4Device) {
                                String propName = String.format("RemoteBluetooth.Devices.%d."
                                        + key4Device, Integer.valueOf(index));
                                Property property = new Property(propName,
                                        connectedDevice.props.get(key4Device));
                                context.update(property);
                            }
                        }
                    }
                    index++;
                }
            }
        }

    }

    @Override
    public void removeCallback(RemoteBluetoothEventCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Passed the same prefix that every published name starts with, so that devices from the
     * earlier snapshot are removed before the new ones are written.
     */
    private void resetConnectedBTCtx(IContext context) {
        context.removeBulkProperties("RemoteBluetooth.Devices");
    }

    /**
     * Property bag for one connected device. props stays null until updateProps runs, which
     * updateFromReiver does right after creating an entry.
     */
    private class BluetoothConnectedDevice {
        Map<String, String> props;

        public BluetoothConnectedDevice() {

        }

        /**
         * Clears the map before refilling it, so a key from an earlier connect does not survive,
         * such as a Name the device no longer reports.
         */
        public void updateProps(Intent intent) {
            if (props == null) {
                props = new Hashtable<String, String>();
            } else {
                props.clear();
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                fillInProps(device);
            }
        }

        private void fillInProps(BluetoothDevice device) {
            props.put("MAC", device.getAddress());
            if (device.getName() != null && device.getName().length() != 0) {
                props.put("Name", device.getName());
            }
            // getType is looked up reflectively; failures are ignored
            try {
                Method getType = BluetoothDevice.class.getMethod("getType");
                if (getType != null) {
                    int type = (Integer) getType.invoke(device);
                    // Stored as the decimal string of the int returned by getType.
                    props.put("deviceType", String.valueOf(type));
                }
            } catch (Exception e) {
            }

            BluetoothClass btc = device.getBluetoothClass();
            if (btc != null) {
                String service = "";

                // Later checks overwrite earlier ones, so only the last matching service in this
                // order is kept. A class with both AUDIO and TELEPHONY yields TELEPHONY.
                if (btc.hasService(BluetoothClass.Service.AUDIO)) {
                    service = "AUDIO";
                }
                if (btc.hasService(BluetoothClass.Service.CAPTURE)) {
                    service = "CAPTURE";
                }
                if (btc.hasService(BluetoothClass.Service.INFORMATION)) {
                    service = "INFORMATION";
                }
                if (btc.hasService(BluetoothClass.Service.POSITIONING)) {
                    service = "POSITIONING";
                }
                if (btc.hasService(BluetoothClass.Service.NETWORKING)) {
                    service = "NETWORKING";
                }
                if (btc.hasService(BluetoothClass.Service.RENDER)) {
                    service = "RENDER";
                }
                if (btc.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) {
                    service = "OBJECT_TRANSFER";
                }
                if (btc.hasService(BluetoothClass.Service.TELEPHONY)) {
                    service = "TELEPHONY";
                }

                // No serviceType key is stored when the class reports none of these services.
                if (service.length() != 0) {
                    props.put("serviceType", service);
                }
            }
        }

    }
}
