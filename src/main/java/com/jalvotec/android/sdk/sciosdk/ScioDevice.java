package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.CalibrationPolicy;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;

/**
 * SDK's interface into the SCiO by which a single scio device can be controlled.
 */

@ScioApi
public class ScioDevice {

    /**
     * Connection to scio sensor device
     */
    private com.jalvotec.android.ScioDevice deviceConnection;

    /**
     * constructor of ScioDevice
     *
     * @param context    - the application context
     * @param deviceAddress - locally saved bluetooth device address
     */
    @ScioApi
    public ScioDevice(Context context, String deviceAddress) {
        // The fully qualified name is needed because the wrapped class has the same simple name as
        // this one.
        deviceConnection = new com.jalvotec.android.ScioDevice(context, deviceAddress);
    }

    /**
     * @return device address
     */
    @ScioApi
    public String getAddress() {
        return deviceConnection.getDeviceAddress();
    }

    /**
     * @param callback - Connect to the SCiO as soon as it becomes available
     */
    @ScioApi
    public void connect(ScioDeviceConnectHandler callback) {
        // This overload does not touch the reconnect setting.
        deviceConnection.connect(callback);
    }

    /**
     * @param reconnectOnFailure - Connect to the SCiO. The SDK will try to automatically reconnect if the connection was interrupted
     * @param callback           - notify when the bluetooth is connected
     */
    @ScioApi
    public void connect(boolean reconnectOnFailure, ScioDeviceConnectHandler callback) {
        // Reconnect is only ever disabled here, never re-enabled. Passing true leaves whatever
        // setting the connection already has.
        if (!reconnectOnFailure) {
            deviceConnection.disableReconnect();
        }
        deviceConnection.connect(callback);
    }

    /**
     * @return true is SCiO is connected by Bluetooth. It does not check if the SCiO is physically connected to the phone
     */
    @ScioApi
    public boolean isConnected() {
        return deviceConnection.isConnected();
    }

    /**
     * close the bluetooth communication without stopping the background service
     */
    @ScioApi
    public void disconnect() {
        // Same as disconnect(false): the background service keeps running.
        deviceConnection.disconnectWithStop(false);
    }

    /**
     * @param shouldStopService - stop the background service
     */
    @ScioApi
    public void disconnect(boolean shouldStopService) {
        deviceConnection.disconnectWithStop(shouldStopService);
    }

    /**
     * register to button pressed event
     *
     * @param callback - notify when the scio button is pressed
     */
    @ScioApi
    public void setButtonPressedCallback(ScioDeviceCallback callback) {
        deviceConnection.setButtonCallback(callback);
    }

    /**
     * register to device disconnection
     *
     * @param callback - notify when scio disconnects
     */
    @ScioApi
    public void setScioDisconnectCallback(ScioDeviceCallback callback) {
        deviceConnection.setDisconnectCallback(callback);
    }

    /**
     * @param callback - ScioDeviceScanHandler contains ScioReading object with results
     */
    @ScioApi
    public void scan(ScioDeviceScanHandler callback) {
        deviceConnection.scanSpectrum(callback);
    }


    /**
     * Perform scio calibration . Place SCiO on reference sample and provide your callback.
     *
     * @param callback - the callback will be invoked when the calibration has been finished.
     */
    @ScioApi
    public void calibrate(ScioDeviceCalibrateHandler callback) {
        deviceConnection.calibrate(callback);
    }

    @ScioApi
    public void renameDevice(String newName, ScioDeviceCallbackHandler callback){
        // The new name is written as the device label, and the outcome arrives through the
        // callback.
        deviceConnection.writeLabel(newName, callback);
    }


    /**
     * check if scio calibration is needed
     *
     * @return true if calibration is required
     */
    @ScioApi
    public boolean isCalibrationNeeded() {
        // Any policy other than NO_NEED counts as needed, so additional CalibrationPolicy values
        // also report true.
        return deviceConnection.isCalibrationNeeded() != CalibrationPolicy.NO_NEED;
    }

    /**
     * @return device id
     */
    @ScioApi
    public String getId() {
        return deviceConnection.getDeviceId();
    }

    @ScioApi
    public void readBattery(final ScioDeviceBatteryHandler callback) {
        deviceConnection.readBattery(callback);
    }

}
