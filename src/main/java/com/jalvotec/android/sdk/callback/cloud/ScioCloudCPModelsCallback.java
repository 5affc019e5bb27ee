/*
 * Receives a list of ScioCPModel objects, each carrying its version strings, or an integer error
 * code and message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.ScioCPModel;

import java.util.List;

@ScioApi
public interface ScioCloudCPModelsCallback {

    @ScioApi
    public void onSuccess(List<ScioCPModel> models);

    @ScioApi
    public void onError(int error, String message);

}
