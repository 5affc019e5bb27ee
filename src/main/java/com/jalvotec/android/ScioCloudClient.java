/*
 * Client for the SCiO cloud: the request methods build an OkHttp request against a URL picked by
 * the stored server index, add shared headers, run it on an AsyncRequestTask and parse the JSON
 * reply into SDK models handed to a callback. CloudPrefs supplies the access token, app id and
 * server index, while the static syncGuard, once set, stops later instances from starting another
 * server check. Errors reach callbacks as the HTTP status from onResult, 999 for payload or
 * parsing failures, or 522 with "Timeout" whenever the task reports onError. Constructing a client
 * also starts a calibration-threshold refresh when one is due.
 */
package com.jalvotec.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioDatetimeAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioNumericAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioStringAttribute;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scio API Client Library for SCiO apps.
 */
public class ScioCloudClient {
    private static final TaggedLogger LOG = TaggedLogger.create(ScioCloudClient.class, "sdk");
    /**
     * Context used for the preference objects, the request tasks and the package version header.
     */
    private Context context;
    /**
     * Per-instance preferences wrapper; its access token drives isLoggedIn and the Authorization
     * header, and its server index selects the base URL in buildUrl.
     */
    private CloudPrefs session;
    /**
     * Shared by all instances and null until a syncing constructor's background thread has
     * finished checkServerStatus; from then on initiateSync no longer starts that thread.
     */
    private static Object syncGuard = null;
    /**
     * Construct a new ScioCloudClient.
     *
     * @param context The Android context used for preferences and requests.
     */
    public ScioCloudClient(Context context, boolean initiateSync) {
        this.context = context;
        session = new CloudPrefs(context);
        // The server check runs off the calling thread, and only while no earlier thread has
        // reached the syncGuard assignment.
        if (initiateSync && syncGuard == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Resetting to index 0 makes buildUrl use the first entries of
                    // ApiConfig.authUrls and apiUrls for the check and for later requests until
                    // the index is changed again.
                    session.setServerIndex(0);
                    checkServerStatus();
                    syncGuard = new Object();
                }
            }).start();
        }
        // Runs on every construction, with or without initiateSync; it returns at once and does
        // any work on its own thread.
        checkCalibration();
    }

    /**
     * Uses getCurrentUser as a reachability probe: successes and ordinary HTTP errors are ignored,
     * and only a 522, which this class reports when the request task fails, earns one repeat whose
     * result is also ignored.
     */
    private void checkServerStatus() {
        getCurrentUser(new ScioCloudUserCallback() {
            @Override
            public void onSuccess(ScioUser user) {
            }

            @Override
            public void onError(int statusCode, String message) {
                if (statusCode == 522) {
                    LOG.debug("checkServerStatus: got connection timeout!");
                    getCurrentUser(new ScioCloudUserCallback() {
                        @Override
                        public void onSuccess(ScioUser user) {
                        }

                        @Override
                        public void onError(int statusCode, String message) {

                        }
                    });
                }

            }
        });
    }

    /**
     * Returns true if the user is logged in.
     *
     * @return true if logged in.
     */
    public boolean isLoggedIn() {
        // Only checks that a token is stored; any non-null token counts, and its validity with the
        // server is not checked.
        return session.getAccessToken() != null;
    }

    /**
     * Logout user.
     */
    public void logout() {
        // The logout request is built before the token is cleared because addCommonHeaders reads
        // the token while building it; reversing the order would send the request without an
        // Authorization header.
        postLogout();
        session.setAccessToken(null);
    }

    /**
     * Make request to logout.
     */
    private void postLogout() {
        // The body carries only client_id from the session; if building it throws, the method
        // returns without sending anything and the caller is not told.
        String payload;
        try {
            JSONObject json = new JSONObject();
            json.put("client_id", session.getAppId());
            payload = json.toString();
        } catch (JSONException e) {
            return;
        }

        // Passing true selects ApiConfig.authUrls rather than apiUrls.
        String url = buildUrl("/logout", true);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);

        addCommonHeaders(builder, false);

        // Fire-and-forget: all three callbacks are empty, so the caller never learns the outcome
        // and the local token is cleared regardless.
        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String status) {

            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
            }

            @Override
            public void onError(String message) {
            }
        }.start();
    }


    /**
     * GETs /sdk/device/<deviceId>/scio_version and passes the scio_version string to the callback;
     * deviceId is formatted into the path as given, so a null becomes the text null.
     */
    public void getScioVersion(String deviceId, final ScioCloudSCiOVersionCallback callback) {
        String path = String.format("/sdk/device/%s/scio_version", deviceId);
        String url = buildUrl(path, false);

        Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        addCommonHeaders(builder, true);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                try {
                    // A reply that is not JSON or has no scio_version key throws JSONException,
                    // reported as error 999.
                    String ver = parseScioVersion(payload);
                    callback.onSuccess(ver);
                } catch (JSONException e) {
                    callback.onError(999, "JSONException");
                }

            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                LOG.error("Error reading current user. msg=" + message);
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                // The task's own message is discarded; from this callback a transport failure
                // always surfaces as 522 "Timeout".
                callback.onError(522, "Timeout");
            }
        }.start();
    }
    /**
     * Retrieve the current user.
     *
     * @param callback callback called when complete.
     */
    public void getCurrentUser(final ScioCloudUserCallback callback) {
        // GETs /user/me with the session token, and parseUser turns the reply into a ScioUser.
        String url = buildUrl("/user/me", false);

        Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        addCommonHeaders(builder, true);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                try {
                    ScioUser user = parseUser(payload);
                    callback.onSuccess(user);
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks the user object or any of its
                    // three name fields.
                    callback.onError(999, "JSONException");
                }
            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                LOG.error("Error reading current user. msg=" + message);
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                callback.onError(522, "Timeout");
            }
        }.start();
    }

    /**
     * Get all models for the user.
     *
     * @param callback callback called when complete.
     */
    public void getModels(final ScioCloudModelsCallback callback) {
        // GETs /sdk/models/by-client; a successful reply with an empty models array yields an
        // empty list, not an error.
        String url = buildUrl("/sdk/models/by-client", false);

        Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        addCommonHeaders(builder, true);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                try {
                    List<ScioModel> models = parseModels(payload);
                    callback.onSuccess(models);
                } catch (JSONException e) {
                    callback.onError(999, "JSONException");
                }

            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                callback.onError(522, "Timeout");
            }
        }.start();
    }

    /**
     * Get all CP models for the user.
     *
     * @param callback callback called when complete.
     */
    public void getCpModels(final ScioCloudCPModelsCallback callback) {
        // Same flow as getModels against /sdk/cp-models, but each entry must also carry a
        // scio_versions array.
        String url = buildUrl("/sdk/cp-models", false);

        Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        addCommonHeaders(builder, true);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                try {
                    List<ScioCPModel> models = parseCpModels(payload);
                    callback.onSuccess(models);
                } catch (JSONException e) {
                    callback.onError(999, "JSONException");
                }

            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                callback.onError(522, "Timeout");
            }
        }.start();
    }

    /**
     * Analyze a reading on the cloud servers using one of the models stored per-user.
     *
     * @param reading    The reading to analyze
     * @param modelId    the model to use
     * @param callback   callback called when complete.
     */
    public void analyze(ScioReading reading, String modelId, Map<String, Float> additionalInputs, ScioCloudAnalyzeCallback callback) {
        // Passes a null collection id, so the request carries no collection_id key.
        sendAnalyze(reading, null, modelId, additionalInputs, callback);
    }

    /**
     * Analyze a reading on the cloud servers using several of the models stored per-user.
     *
     * @param reading    The reading to analyze
     * @param callback   callback called when complete.
     */
    public void analyzeMany(ScioReading reading, List<String> modelIds, ScioCloudAnalyzeManyCallback callback) {
        // Like analyze, but without additional inputs and with all model ids sent in one request;
        // the callback receives the whole parsed list.
        sendAnalyzeMany(reading, null, modelIds, callback);
    }


    /**
     * Does nothing unless ApiConfig.verifySsl is set and a token is stored; otherwise it reads the
     * stored thresholds on a new thread and fetches fresh ones for prefs.getAptinaId() when they
     * are stale.
     */
    public void checkCalibration() {
        if (ApiConfig.verifySsl && isLoggedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DevicePrefs prefs = new DevicePrefs(context);
                    CalibrationThresholds t = prefs.getCalibration();
                    // refresh thresholds older than one day
                    if (Math.abs(System.currentTimeMillis() - t.getTimestamp()) > 86400000L) {
                        // Example: a stored timestamp of 1,000 with the clock at 90,000,000 gives
                        // a gap of 89,999,000 ms, over the limit, so a fetch starts; Math.abs also
                        // counts a timestamp in the future as stale.
                        fetchCalibrationThresholds(prefs.getAptinaId());
                    }
                }
            }).start();
        }
    }

    /**
     * Send the registered reading to be analyzed by the SCiO servers using the specified model.
     *
     * @param reading      the reading to be analyzed
     * @param collectionId optional collection ID this reading should be added to
     * @param modelId  optional model to use for analysis
     * @param additionalInputs extra values needed by the model
     * @param callback     callback to be called when complete.
     */
    private void sendAnalyze(ScioReading reading, String collectionId,
                              String modelId, Map<String, Float> additionalInputs,
                              final ScioCloudAnalyzeCallback callback) {
        // A payload error goes straight to the callback as 999 and no request is made.
        String payload;
        try {
            payload = buildAnalyzeJson(reading, collectionId, modelId, additionalInputs);
        } catch (JSONException e) {
            callback.onError(999, e.getMessage());
            return;
        }

        // POSTs the analyze JSON to /sdk/models/apply with the JSON Content-Type header.
        String url = buildUrl("/sdk/models/apply", false);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);

        addCommonHeaders(builder, false);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                LOG.debug("analyze::onResponse: " + payload);
                try {
                    JSONObject root = new JSONObject(payload);
                    // optJSONArray yields null when model_results is missing; parseModelResults
                    // then throws, and the catch below reports that as 999.
                    JSONArray results = root.optJSONArray("model_results");
                    List<ScioModel> models = parseModelResults(results);
                    // parseModelResults returns null for an empty result list, so the callback
                    // then gets null; otherwise only the first model is passed on.
                    callback.onSuccess(models != null ? models.get(0) : null);
                } catch (Exception e) {
                    // The catch takes every exception, runtime ones from parsing included, so a
                    // failed parse always reaches the callback as 999.
                    LOG.error("analyze::Exception:" + e.getMessage());
                    callback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                LOG.debug("analyze::onError:" + statusCode + " Reason=" + reason + " msg=" + message);
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                callback.onError(522, "Timeout");
            }
        }.start();
    }

    /**
     * Same flow as sendAnalyze, posting to /sdk/models/apply-many and passing the whole parsed
     * list, or null when it is empty.
     */
    private void sendAnalyzeMany(ScioReading reading, String collectionId, List<String> modelIds, final ScioCloudAnalyzeManyCallback callback) {
        String payload;

        try {
            payload = buildAnalyzeManyJson(reading, collectionId, modelIds);
        } catch (JSONException e) {
            callback.onError(999, e.getMessage());
            return;
        }

        String url = buildUrl("/sdk/models/apply-many", false);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);

        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);

        addCommonHeaders(builder, false);

        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                LOG.debug("analyze::onResponse: " + payload);
                try {
                    JSONObject root = new JSONObject(payload);
                    JSONArray results = root.optJSONArray("model_results");
                    List<ScioModel> models = parseModelResults(results);
                    callback.onSuccess(models);
                } catch (Exception e) {
                    LOG.error("analyze::Exception:" + e.getMessage());
                    callback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                LOG.debug("analyze::onError:" + statusCode + " Reason=" + reason + " msg=" + message);
                callback.onError(statusCode, message);
            }

            @Override
            public void onError(String message) {
                callback.onError(522, "Timeout");
            }
        }.start();

    }

    /**
     * GETs the thresholds for the given device id and stores them through DevicePrefs; HTTP errors
     * and transport failures are only logged, and a malformed reply is dropped, so the stored
     * thresholds stay as they were.
     */
    private void fetchCalibrationThresholds(String serialNumber) {

        String url = buildUrl("/device/calibration_thresholds?device_id=" + serialNumber, false);

        Request.Builder builder = new Request.Builder()
                .get()
                .url(url);

        addCommonHeaders(builder, true);


        new AsyncRequestTask(context, builder.build()) {
            @Override
            public void onStatus(String payload) {
                try {
                    CalibrationThresholds t = parseThresholds(payload);
                    DevicePrefs prefs = new DevicePrefs(context);
                    prefs.setCalibration(t);
                } catch (JSONException e) {
                    // ignore
                }
            }

            @Override
            public void onResult(Integer statusCode, String reason, String message) {
                LOG.debug("getCalibrationThresholds::onError:" + statusCode + " reason=" + reason + " message=" + message);
            }

            @Override
            public void onError(String message) {
                LOG.debug("getCalibrationThresholds::onTimeout");
            }
        }.start();

    }

    /**
     * Formats in UTC to minute precision with a literal Z: the epoch instant gives
     * 1970-01-01T00:00Z, and any seconds are dropped.
     */
    private static String formatUtcDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", ApiConfig.defaultLocale); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Looks up wlan0, then eth0, and renders its hardware address as colon-separated uppercase
     * hex; a missing interface, a missing address or a SocketException all return the same fixed
     * fallback string.
     */
    private String getMacAddress() {
        try {
            NetworkInterface iface = NetworkInterface.getByName("wlan0");
            if (iface == null) {
                iface = NetworkInterface.getByName("eth0");
            }
            if (iface == null) {
                return "00:00:00:00:00:00";
            }
            byte[] macBytes = iface.getHardwareAddress();
            if (macBytes == null) {
                return "00:00:00:00:00:00";
            }
            StringBuilder resultBuilder= new StringBuilder();
            int len = macBytes.length;
            // Each byte becomes two hex digits and a colon, and %X prints a byte as unsigned, so
            // the bytes 0x0A and (byte) 0xFF give 0A:FF: at this point.
            for (int i = 0; i < len; i++) { resultBuilder.append(String.format("%02X:",macBytes[i])); }
            // Removes the trailing colon, turning 0A:FF: into 0A:FF; the length check keeps an
            // empty address from failing here and returns an empty string instead.
            if (resultBuilder.length() > 0) { resultBuilder.deleteCharAt(resultBuilder.length() - 1); }
            return resultBuilder.toString();
        } catch (SocketException ex) {
            return "00:00:00:00:00:00";
        }
    }


    /**
     * forGet false adds a JSON Content-Type for request bodies; Accept and the client version are
     * always set, and Authorization only when a token is stored.
     */
    private void addCommonHeaders(Request.Builder builder, boolean forGet) {
        LOG.debug("Adding common headers");

        if (!forGet) {
            builder.header("Content-Type", "application/json");
        }
        builder.header("Accept", "application/json");

        if (isLoggedIn()) {
            LOG.debug("Adding access token header");
            builder.header("Authorization", "Bearer " + session.getAccessToken());
        } else {
            LOG.debug("No access token");
        }
        // The version header is "Android " followed by the host app's versionName.
        String version = PackageUtils.getPackageInfo(context).versionName;
        String platformVersion = "Android " + version;
        builder.header("X-SCiO-Client-Version", platformVersion);

    }

    /**
     * Parses second-precision timestamps with no zone in the text, so they are read in the
     * device's default time zone; text that does not match yields null.
     */
    private Date parseDateTime(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            return format.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Maps the ScioReading getters onto the server's field names: source id to device_id, source
     * name to i2s_tag_config, id to sample, description to sample_gradient and name to
     * sample_dark; the next reading supplies the matching white fields.
     */
    private String buildAnalyzeJson(ScioReading reading, String collectionId, String modelId, Map<String, Float> additionalInputs) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", reading.getSourceId());
        json.put("i2s_tag_config", reading.getSourceName());
        if (collectionId != null) {
            json.put("collection_id", collectionId);
        }
        if (modelId != null) {
            json.put("model_id", modelId);
        }

        // The phone's MAC address, or the fallback string, goes into every analyze payload.
        json.put("mobile_mac_address", getMacAddress());
        json.put("sample", reading.getId());
        json.put("sample_gradient", reading.getDescription());
        json.put("sample_dark", reading.getName());
        json.put("sampled_at", formatUtcDate(new Date(reading.getTimestamp())));

        // reading.getNextReading() must be non-null, or these lines throw NullPointerException,
        // which sendAnalyze does not catch because it only handles JSONException.
        json.put("sample_white", reading.getNextReading().getId());
        json.put("sample_white_gradient", reading.getNextReading().getDescription());
        json.put("sample_white_dark", reading.getNextReading().getName());
        json.put("sampled_white_at", formatUtcDate(new Date(reading.getNextReading().getTimestamp())));

        // Only the map's values are sent, in its iteration order, and the keys are dropped: a map
        // iterating a=1.5 then b=2.0 gives [1.5,2.0]. A null map omits the key.
        if (additionalInputs != null) {
            JSONArray arr = new JSONArray();
            for (Float f : additionalInputs.values()) {
                arr.put(f);
            }
            json.put("additional_model_inputs", arr);
        }
        String payload = json.toString();
        LOG.debug("json=" + payload);
        return payload;
    }

    /**
     * Writes the same fields as buildAnalyzeJson, but puts the model ids in list order under
     * model_ids instead of additional inputs; a null list omits that key.
     */
    private String buildAnalyzeManyJson(ScioReading reading, String collectionId, List<String> models) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("device_id", reading.getSourceId());
        json.put("i2s_tag_config", reading.getSourceName());
        if (collectionId != null) {
            json.put("collection_id", collectionId);
        }
        if (models != null) {
            JSONArray modelArray = new JSONArray();
            for (String modelId : models) {
                modelArray.put(modelId);
            }
            json.put("model_ids", modelArray);
        }

        json.put("mobile_mac_address", getMacAddress());
        json.put("sample", reading.getId());
        json.put("sample_gradient", reading.getDescription());
        json.put("sample_dark", reading.getName());
        json.put("sampled_at", formatUtcDate(new Date(reading.getTimestamp())));

        json.put("sample_white", reading.getNextReading().getId());
        json.put("sample_white_gradient", reading.getNextReading().getDescription());
        json.put("sample_white_dark", reading.getNextReading().getName());
        json.put("sampled_white_at", formatUtcDate(new Date(reading.getNextReading().getTimestamp())));

        String payload = json.toString();
        LOG.debug("json=" + payload);
        return payload;
    }

    /**
     * Turns each model_results entry into a ScioModel; model_id, model_name and
     * target_attribute.type are required, and a missing one throws out of the whole parse. Returns
     * null rather than an empty list when nothing was added.
     */
    private List<ScioModel> parseModelResults(JSONArray results) throws JSONException, ParseException {
        List<ScioModel> models = new ArrayList<>();
        for (int ii = 0; ii < results.length(); ii++) {
            JSONObject result = results.getJSONObject(ii);
            String modelId = result.getString("model_id");
            String modelName = result.getString("model_name");
            JSONObject attr = result.getJSONObject("target_attribute");
            String attrType = attr.getString("type");
            boolean isClassifier;
            // is_classifier decides when it is present as a boolean; otherwise isClassifierType
            // decides from the attribute type.
            try {
                isClassifier = result.getBoolean("is_classifier");
            } catch (Exception ex) {
                isClassifier = isClassifierType(attrType);
            }

            ScioModel model = null;
            JSONObject modelResult = result.optJSONObject("result");
            // Without a result object the model is still added, with no attributes.
            if (modelResult != null) {
                if (isClassifier) {
                    boolean lowConfidence = modelResult.optBoolean("low_confidence");
                    model = new ScioModel(modelId, modelName, toModelType(isClassifier), lowConfidence);
                    JSONArray rankedResults = modelResult.getJSONArray("ranked_results");
                    ScioAttribute enumAttribute;

                    // Classifiers get one string attribute per ranked result, in server order,
                    // each with its confidence; optDouble gives NaN and optString an empty string
                    // for missing fields.
                    for (int jj = 0; jj < rankedResults.length(); jj++) {
                        JSONObject res = rankedResults.getJSONObject(jj);
                        Double confidence = res.optDouble("confidence");
                        String value = res.optString("value");

                        String attrId = attr.getString("id");
                        enumAttribute = new ScioStringAttribute(attrId, value);
                        enumAttribute.setConfidence(confidence);
                        model.getAttributes().add(enumAttribute);
                    }
                } else {
                    model = new ScioModel(modelId, modelName, toModelType(isClassifier), false);
                    String modelReason = modelResult.optString("label");
                    ScioAttribute modelAttribute = null;
                    // Estimation results yield one attribute chosen by the type name, compared
                    // case-insensitively.
                    if (attrType.equalsIgnoreCase("string") || attrType.equalsIgnoreCase("enumeration")) {
                        String attrId = attr.getString("id");
                        String value = modelResult.optString("value");
                        modelAttribute = new ScioStringAttribute(attrId, value);
                    } else if (attrType.equalsIgnoreCase("numeric")) {
                        String attrId = attr.getString("id");
                        double value = modelResult.optDouble("value");
                        modelAttribute = new ScioNumericAttribute(attrId, value);
                    } else if (attrType.equalsIgnoreCase("datetime")) {
                        String attrId = attr.getString("id");
                        // parseDateTime returns null for text it cannot parse, so the attribute
                        // then holds a null date.
                        Date date = parseDateTime(modelResult.optString("value"));
                        modelAttribute = new ScioDatetimeAttribute(attrId, date);
                    } else if (attrType.equalsIgnoreCase("date")) {
                        String attrId = attr.optString("id");
                        Date date = null;
                        try {
                            String dateString = modelResult.optString("value");
                            // Any failure here is swallowed and leaves date null.
                            date = new SimpleDateFormat("yyyy-MM-dd", ApiConfig.defaultLocale).parse(dateString);
                        } catch (Exception ignored) {
                        }
                        modelAttribute = new ScioDatetimeAttribute(attrId, date);
                    }
                    // numeric_unit is read with getString whatever the type, so if it is absent
                    // the whole parse throws. A type other than string, enumeration, numeric,
                    // datetime or date leaves modelAttribute null, and the continue skips adding
                    // this model.
                    if (modelAttribute != null) {
                        modelAttribute.setUnits(attr.getString("numeric_unit"));
                        modelAttribute.setLabel(modelReason);
                        model.getAttributes().add(modelAttribute);
                    } else {
                        LOG.debug("Failed to parse model attribute type=" + attrType);
                        continue;
                    }

                }
            } else {
                model = new ScioModel(modelId, modelName, toModelType(isClassifier), false);
            }
            models.add(model);
        }
        if (models.size() == 0) {
            return null;
        }
        return models;
    }

    /**
     * Reads first_name, last_name and username from the user object; if any of them is missing,
     * the method throws JSONException.
     */
    @NonNull
    private ScioUser parseUser(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);

        JSONObject userPart = root.getJSONObject("user");
        ScioUser user = new ScioUser();
        user.setFirstName(userPart.getString("first_name"));
        user.setLastName(userPart.getString("last_name"));
        user.setUsername(userPart.getString("username"));
        return user;
    }
    @NonNull
    private String parseScioVersion(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        return root.getString("scio_version");
    }

    /**
     * Reads the four limits from the thresholds object and defaults each missing one to 0; a
     * missing thresholds object throws JSONException.
     */
    @NonNull
    private CalibrationThresholds parseThresholds(String payload) throws JSONException {

        JSONObject thresholds = new JSONObject(payload);

        JSONObject innerThresholds = thresholds.getJSONObject("thresholds");
        CalibrationThresholds t = new CalibrationThresholds();
        t.setScanDiff(innerThresholds.optInt("scan_diff", 0));
        t.setMinScansForNewBatch(innerThresholds.optInt("min_scans_for_new_batch", 0));
        t.setTempDiff(innerThresholds.optInt("temp_diff", 0));
        t.setTimeDiff(innerThresholds.optInt("time_diff", 0));
        return t;
    }

    /**
     * Requires a models array and, in each entry, id, name and collection_name; an is_classifier
     * that is missing or not a boolean gives type UNKNOWN instead of failing.
     */
    @NonNull
    private List<ScioModel> parseModels(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        JSONArray jsonModels = root.getJSONArray("models");
        List<ScioModel> models = new ArrayList<>();
        if (jsonModels != null && jsonModels.length() > 0) {
            for (int ii = 0; ii < jsonModels.length(); ii++) {
                JSONObject jsonModel = jsonModels.getJSONObject(ii);
                ScioModel.Type type;

                try {
                    type = toModelType(jsonModel.getBoolean("is_classifier"));
                } catch (Exception e) {
                    type = ScioModel.Type.UNKNOWN;
                }
                ScioModel model = new ScioModel(jsonModel.getString("id"), jsonModel.getString("name"), type,
                        false, jsonModel.getString("collection_name"));
                models.add(model);
            }
        }
        return models;
    }

    /**
     * Like parseModels, but collection_name may be absent and then becomes null, and each entry's
     * scio_versions strings are copied into a list in order.
     */
    @NonNull
    private List<ScioCPModel> parseCpModels(String payload) throws JSONException {
        JSONObject root = new JSONObject(payload);
        JSONArray jsonModels = root.getJSONArray("models");
        List<ScioCPModel> models = new ArrayList<>();
        if (jsonModels != null && jsonModels.length() > 0) {
            for (int ii = 0; ii < jsonModels.length(); ii++) {
                JSONObject jsonModel = jsonModels.getJSONObject(ii);
                ScioModel.Type type;

                try {
                    type = toModelType(jsonModel.getBoolean("is_classifier"));
                } catch (Exception e) {
                    type = ScioModel.Type.UNKNOWN;
                }
                JSONArray scioVersions = jsonModel.getJSONArray("scio_versions");
                List<String> scioVersionsList = new ArrayList<>();

                for (int jj = 0; jj < scioVersions.length(); jj++) {
                    scioVersionsList.add(scioVersions.getString(jj));
                }
                ScioCPModel model = new ScioCPModel(jsonModel.getString("id"), jsonModel.getString("name"), type,
                        false, jsonModel.optString("collection_name", null), scioVersionsList);
                models.add(model);
            }
        }
        return models;
    }

    @NonNull
    private ScioModel.Type toModelType(boolean bool) {
        // true maps to CLASSIFICATION and false to ESTIMATION; this method never produces UNKNOWN.
        return bool ? ScioModel.Type.CLASSIFICATION : ScioModel.Type.ESTIMATION;
    }

    /**
     * Every type except numeric, compared case-insensitively, counts as a classifier, so
     * enumeration, date and unrecognised types all do.
     */
    private boolean isClassifierType(String attrType) {
        return !attrType.equalsIgnoreCase("numeric");
    }

    /**
     * Build correct url for current API type.
     *
     * @param path    path which should be added to url
     * @param baseUrl use base url or API proxy url.
     * @return url string.
     */
    private String buildUrl(String path, boolean baseUrl) {
        // The session's server index selects an entry of ApiConfig.authUrls or apiUrls, so it must
        // be in range for the chosen array; index 0 with path /user/me gives the first API base
        // followed by /user/me.
        String url;
        if (baseUrl) {
            url = ApiConfig.authUrls[session.getServerIndex()] + path;
        } else {
            url = ApiConfig.apiUrls[session.getServerIndex()] + path;
        }
        LOG.debug("current url:" + url);
        return url;
    }

}
