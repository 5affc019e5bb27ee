/*
 * General device-operation callback that reports success, error or timeout, each without data;
 * onError overrides the ErrorCallback method.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ErrorCallback;

@ScioApi
public interface ScioDeviceCallbackHandler extends ErrorCallback {

    @ScioApi
    public void onSuccess();


    @Override
    @ScioApi
    public void onError();

    @ScioApi
    public void onTimeout();

}
