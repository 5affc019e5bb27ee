/*
 * Receives a list of ScioModel results on success, or an integer error code with a message on
 * failure.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

import java.util.List;

@ScioApi
public interface ScioCloudAnalyzeManyCallback {

    @ScioApi
    void onSuccess(List<ScioModel> modelsList);

    @ScioApi
    void onError(int errorCode, String message);

}
