/*
 * Receives a ScioUser on success, or an integer error code and an error message text.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioUser;

@ScioApi
public interface ScioCloudUserCallback {

    @ScioApi
    public void onSuccess(ScioUser user);

    @ScioApi
    public void onError(int error, String errorMessage);

}
