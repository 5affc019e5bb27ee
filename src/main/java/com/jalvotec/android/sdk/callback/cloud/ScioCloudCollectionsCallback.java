/*
 * Receives collections as an untyped List<Object> on success, or an integer error code and
 * message.
 */
package com.jalvotec.android.sdk.callback.cloud;

import com.jalvotec.android.ScioApi;

import java.util.List;

@ScioApi
public interface ScioCloudCollectionsCallback {

    @ScioApi
    public void onSuccess(List<Object> collections);

    @ScioApi
    public void onError(int error, String message);

}
