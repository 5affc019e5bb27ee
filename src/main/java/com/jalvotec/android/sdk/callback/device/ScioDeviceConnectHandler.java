/*
 * Reports how a device connection attempt ended: connected, failed or timed out.
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceConnectHandler {

    @ScioApi
    void onConnected();

    @ScioApi
    void onConnectFailed();

    @ScioApi
    void onTimeout();
}
