/*
 * Receives a version string on success, or an integer error code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioCloudSCiOVersionCallback {

    @ScioApi
    public void onSuccess(String version);

    @ScioApi
    public void onError(int error, String message);

}
