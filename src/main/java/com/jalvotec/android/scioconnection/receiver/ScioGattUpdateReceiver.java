/*
 * Turns local GATT broadcast intents into calls on a GattEventListener. register() subscribes a
 * receiver through LocalBroadcastManager using the filter from createIntentFilter(). onReceive()
 * maps each of the six actions to one listener method. unregister() removes the receiver, so it
 * must be given the same instance that was registered. Data-available intents reach the listener
 * only when their UUID extra equals one fixed UUID.
 */
package com.jalvotec.android.scioconnection.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ScioGattUpdateReceiver extends BroadcastReceiver {

    /**
     * Not null-checked, so a null listener throws NullPointerException on the first matching
     * broadcast.
     */
    private GattEventListener listener;

    public interface GattEventListener {
        void onConnected();

        void onConnectFailed();

        void onDisconnected();

        void onServicesDiscovered();

        void onServicesDiscoveredFailed();

        void onDataAvailable();
    }

    public ScioGattUpdateReceiver(GattEventListener listener) {
        this.listener = listener;
    }

    /**
     * These action strings must match those tested in onReceive; adding an event means changing
     * both places.
     */
    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED");
        intentFilter.addAction("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action that matches none of the branches produces no listener call.
        final String action = intent.getAction();
        if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED".equals(action)) {
            this.listener.onConnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED".equals(action)) {
            this.listener.onDisconnected();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED".equals(action)) {
            this.listener.onConnectFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            this.listener.onServicesDiscovered();
        } else if ("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED".equals(action)) {
            this.listener.onServicesDiscoveredFailed();
        } else if ("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE".equals(action)) {
            // A missing extra gives null, which fails the equals test below, so the intent is
            // ignored.
            String uuidExtra = intent.getStringExtra("com.jalvotec.android.scioconnection.EXTRA_UUID");
            // Intents with any other UUID are dropped without notice. The listener receives no
            // payload and no UUID, only the call.
            if ("00003493-0000-1000-8000-00805f9b34fb".equals(uuidExtra)) {

                this.listener.onDataAvailable();

            }

        }

    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent through the same manager within this
     * process.
     */
    public static void register(Context context, ScioGattUpdateReceiver receiver) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, ScioGattUpdateReceiver.createIntentFilter());
    }

    /**
     * Uses the same manager as register(), so the receiver passed here must be the registered
     * instance.
     */
    public static void unregister(Context context, ScioGattUpdateReceiver receiver) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(receiver);
    }
}
