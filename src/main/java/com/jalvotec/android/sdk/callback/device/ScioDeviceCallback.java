/*
 * Single-method callback with no arguments and no result, run through execute.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCallback {

    @ScioApi
    void execute();
}
