/*
 * Abstract receiver for scan outcomes: a ScioReading on success, a request to calibrate first, an
 * error, or a timeout. Subclasses must implement all four outcome methods, but reset already has a
 * body.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ErrorCallback;
import com.jalvotec.android.sdk.model.ScioReading;

@ScioApi
public abstract class ScioDeviceScanHandler implements ErrorCallback {

    @ScioApi
    public abstract void onSuccess(ScioReading reading);
    @ScioApi
    public abstract void onNeedCalibrate();

    @Override
    @ScioApi
    public abstract void onError();
    @ScioApi
    public abstract void onTimeout();

    // No-op by default; subclasses may override.
    public void reset() {

    }

}
