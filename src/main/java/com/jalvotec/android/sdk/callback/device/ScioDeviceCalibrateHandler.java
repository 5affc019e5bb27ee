/*
 * Receives the outcome of a calibration request: success, error or timeout, none of which carries
 * data.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ErrorCallback;

@ScioApi
public interface ScioDeviceCalibrateHandler extends ErrorCallback {

    @ScioApi
    public void onSuccess();


    @Override
    @ScioApi
    public void onError();

    @ScioApi
    public void onTimeout();

}
