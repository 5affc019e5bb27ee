package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.ScioCloudClient;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.model.ScioReading;

import java.util.List;
import java.util.Map;

/**
 * SDK's interface into the SCiO cloud.
 * An instance of this class needs access to the ScioLoginActivity provided in this SDK to obtain an authentication token.
 */

@ScioApi
public class ScioCloud {

    /**
     * Every cloud call goes through this client, and login state is read from it.
     */
    private ScioCloudClient cloudClient;

    /**
     * constructor of ScioCloud
     *
     * @param context - the application context
     */
    @ScioApi
    public ScioCloud(Context context) {
        cloudClient = new ScioCloudClient(context, true);
    }

    /**
     * true if the SDK has access token
     * @return true if the SDK has access token
     */
    @ScioApi
    public boolean hasAccessToken() {
        // The guard in each cloud call below is this check.
        return cloudClient.isLoggedIn();
    }

    /**
     * delete the access token
     */
    @ScioApi
    public void deleteAccessToken() {
        cloudClient.logout();
    }

    /**
     * Retrieve the version of the SCiO
     * @param scioId - the SCiO's id
     * @param callback - contains the SCiO version
     */
    @ScioApi
    public void getScioVersion(String scioId, ScioCloudSCiOVersionCallback callback) {
        // Each cloud call first checks the token. Without one, it reports code 1001 through the
        // callback on the caller's thread and returns without contacting the client. The callback
        // must therefore be non-null even when logged out.
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        cloudClient.getScioVersion(scioId, callback);
    }

    /**
     * Retrieve current SCiO user details
     *
     * @param callback - ScioUser model.
     */
    @ScioApi
    public void getScioUser(ScioCloudUserCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        cloudClient.getCurrentUser(callback);
    }

    /**
     * Cloud API: Return a list of scio models, containing id, key and model version for each available model.
     *
     * @param callback - the model list
     */
    @ScioApi
    public void getModels(ScioCloudModelsCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        cloudClient.getModels(callback);
    }

    /**
     * Cloud API: Return a list of crowd processing scio models, containing id, crowd model name, units and details.
     *
     * @param callback - the crowd processing model list
     */
    @ScioApi
    public void getCPModels(ScioCloudCPModelsCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        cloudClient.getCpModels(callback);
    }

    /**
     * Cloud API: Get measurements for a single scan.
     *
     *
     * @param reading - a scio scan containing spectrum , scio id
     * @param modelId - the model id.
     * @param callback - the measurements result.
     */
    @ScioApi
    public void analyze(ScioReading reading, String modelId, ScioCloudAnalyzeCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        // This overload sends null model parameters.
        cloudClient.analyze(reading, modelId, null, callback);
    }

    /**
     * Cloud API: Get measurements for a single scan.
     *
     *
     * @param reading - a scio scan containing spectrum , scio id
     * @param modelId - the model id.
     * @param modelParameter - model parameters
     * @param callback - the measurements result.
     */
    @ScioApi
    public void analyze(ScioReading reading, String modelId, Map<String, Float> modelParameter, ScioCloudAnalyzeCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        // The parameter map goes to the client unchanged.
        cloudClient.analyze(reading, modelId, modelParameter, callback);
    }

    /**
     * Cloud API: Get measurements for a single scan with several models.
     *
     *
     * @param reading - a scio scan containing spectrum , scio id
     * @param modelIds - the model ids.
     * @param callback - the measurements results.
     */
    @ScioApi
    public void analyze(ScioReading reading, List<String> modelIds, final ScioCloudAnalyzeManyCallback callback) {
        if (!hasAccessToken()) {
            callback.onError(1001, "Not logged in.");
            return;
        }
        // A single callback receives the results for all model ids.
        cloudClient.analyzeMany(reading, modelIds, callback);
    }
}
