/*
 * Cloud request outcome with no result data: success, or an error code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioCloudCallback {

    @ScioApi
    public void onSuccess();

    @ScioApi
    public void onError(int error, String message);

}
