/*
 * Static helpers that check whether the device can use Bluetooth Low Energy and switch the
 * Bluetooth radio on or off. isSupported checks in order: the BLE system feature, then whether a
 * default adapter exists, then whether it is enabled. It returns the first failing SupportStatus,
 * or ALL_GOOD.
 */
package com.jalvotec.android.scioconnection.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalvotec.android.ScioApi;

@ScioApi
public class BLEUtils {

    public static enum SupportStatus {
        ALL_GOOD,
        NO_BLE,
        NO_BLUETOOTH,
        BLUETOOTH_DISABLED
    }


    @ScioApi
    public static boolean hasBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @ScioApi
    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @ScioApi
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = getBluetoothManager(context);
        // Goes through the system BluetoothManager, while isSupported and setBluetooth use
        // BluetoothAdapter.getDefaultAdapter() instead.
        return bluetoothManager.getAdapter();
    }

    @ScioApi
    public static SupportStatus isSupported(Context context) {

        // The feature check runs first, so a device without BLE reports NO_BLE even if it has a
        // classic Bluetooth adapter.
        if (!hasBLE(context))
            return SupportStatus.NO_BLE;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return SupportStatus.NO_BLUETOOTH;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return SupportStatus.BLUETOOTH_DISABLED;
        }

        return SupportStatus.ALL_GOOD;
    }

    @ScioApi
    public static boolean setBluetooth(boolean enabled) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth at all has no adapter to switch.
        if (bluetoothAdapter == null) {
            return false;
        }
        boolean isEnabled = bluetoothAdapter.isEnabled();
        // enable() and disable() only ask for the change, and their result tells whether the
        // request was accepted, not that the radio has already switched.
        if (enabled && !isEnabled) {
            return bluetoothAdapter.enable();
        } else if(!enabled && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // The radio is already in the requested state, so nothing is switched and true is
        // returned.
        return true;
    }

}
