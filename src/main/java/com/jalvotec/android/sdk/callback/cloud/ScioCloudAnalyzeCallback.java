/*
 * Receives one ScioModel from a cloud analysis on success, or an integer error code with a
 * message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

@ScioApi
public interface ScioCloudAnalyzeCallback {

    @ScioApi
    public void onSuccess(ScioModel model);

    @ScioApi
    public void onError(int error, String message);

}
