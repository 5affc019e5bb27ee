/*
 * Receives the outcome of a battery query: a ScioBattery on success, or an error or timeout notice
 * without arguments.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ErrorCallback;
import com.jalvotec.android.sdk.model.ScioBattery;

@ScioApi
public interface ScioDeviceBatteryHandler extends ErrorCallback {

    @ScioApi
    public void onSuccess(ScioBattery scioBattery);


    @Override
    @ScioApi
    public void onError();

    @ScioApi
    public void onTimeout();

}
