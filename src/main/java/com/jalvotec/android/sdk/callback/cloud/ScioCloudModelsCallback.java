/*
 * Receives a list of ScioModel objects from a cloud request, or an integer error code with a
 * message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioModel;

import java.util.List;

@ScioApi
public interface ScioCloudModelsCallback {

    @ScioApi
    public void onSuccess(List<ScioModel> models);

    @ScioApi
    public void onError(int error, String message);

}
