package com.jalvotec.android.stubs;

import com.jalvotec.android.ApiConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SCiO cloud and its sign-in server, which these machines cannot reach: an HTTP
 * server on 127.0.0.1 at a free port, the API under /api and the sign-in server under /auth. It
 * holds users with their tokens, models, CP models, device versions and calibration thresholds,
 * and answers what the library sends in the JSON the library reads; analysis results are computed
 * from the submitted sample and white sample. It is not the real service.
 */
public class CloudStandIn {

  /** The application ids the sign-in server knows. */
  public final Set<String> clients = new HashSet<>();
  /** username to first and last name. */
  public final Map<String, String[]> users = new HashMap<>();
  /** Device id to its version. */
  public final Map<String, String> deviceVersions = new HashMap<>();
  /** Device id to scan_diff, min_scans_for_new_batch, temp_diff and time_diff. */
  public final Map<String, int[]> thresholds = new HashMap<>();
  /** Every request, as "METHOD /path". */
  public final List<String> requests = new ArrayList<>();

  private final Map<String, String> tokens = new HashMap<>();
  private final HttpServer server;

  public CloudStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String apiUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
  }

  public String authUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
  }

  /** The host's setting: every API and sign-in server entry of the library points here. */
  public void pointLibraryHere() {
    for (int i = 0; i < ApiConfig.apiUrls.length; i++) {
      ApiConfig.apiUrls[i] = apiUrl();
      ApiConfig.authUrls[i] = authUrl();
    }
  }

  /** What the login page does when the user signs in: a new token for that user. */
  public synchronized String signIn(String username) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, username);
    return token;
  }

  public void stop() {
    server.stop(0);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path);
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    String token = header == null ? "" : header.replace("Bearer ", "");
    String user = tokens.get(token);
    try {
      if (path.equals("/auth/login")) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null && clients.contains(query.replaceAll(".*client_id=([^&]*).*", "$1"))) {
          reply(exchange, 200, "<html><body>SCiO sign-in</body></html>");
        } else {
          reply(exchange, 400, new JSONObject().put("error_type", "invalid_client").put("http_status", 400)
            .put("message", "Unknown application").toString());
        }
      } else if (user == null) {
        reply(exchange, 401, "{\"message\":\"Not authorized\"}");
      } else if (path.equals("/auth/logout")) {
        tokens.remove(token);
        reply(exchange, 200, "{}");
      } else if (path.equals("/api/user/me")) {
        String[] names = users.get(user);
        reply(exchange, 200, new JSONObject().put("user", new JSONObject().put("username", user)
          .put("first_name", names[0]).put("last_name", names[1])).toString());
      } else if (path.equals("/api/sdk/models/by-client")) {
        JSONArray models = new JSONArray();
        models.put(model("m-brightness", "Brightness", false));
        models.put(model("m-ripeness", "Ripeness", true));
        reply(exchange, 200, new JSONObject().put("models", models).toString());
      } else if (path.equals("/api/sdk/cp-models")) {
        JSONObject model = model("cp-sugar", "Sugar", false).put("scio_versions", new JSONArray().put("1.2").put("1.3"));
        reply(exchange, 200, new JSONObject().put("models", new JSONArray().put(model)).toString());
      } else if (path.matches("/api/sdk/device/[^/]+/scio_version")) {
        String version = deviceVersions.get(path.split("/")[4]);
        reply(exchange, version == null ? 404 : 200, new JSONObject().put("scio_version", version).toString());
      } else if (path.equals("/api/device/calibration_thresholds")) {
        int[] t = thresholds.get(exchange.getRequestURI().getQuery().replace("device_id=", ""));
        reply(exchange, t == null ? 404 : 200, t == null ? "{}" : new JSONObject().put("thresholds", new JSONObject()
          .put("scan_diff", t[0]).put("min_scans_for_new_batch", t[1]).put("temp_diff", t[2]).put("time_diff", t[3])).toString());
      } else if (path.equals("/api/sdk/models/apply") || path.equals("/api/sdk/models/apply-many")) {
        JSONObject request = new JSONObject(body);
        JSONArray ids = request.has("model_ids") ? request.getJSONArray("model_ids") : new JSONArray().put(request.getString("model_id"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
          JSONObject result = apply(ids.getString(i), request);
          if (result == null) {
            reply(exchange, 404, "{\"message\":\"Unknown model\"}");
            return;
          }
          results.put(result);
        }
        reply(exchange, 200, new JSONObject().put("model_results", results).toString());
      } else {
        reply(exchange, 404, "{}");
      }
    } catch (JSONException | RuntimeException e) {
      reply(exchange, 400, "{\"message\":\"Bad request\"}");
    }
  }

  private static JSONObject model(String id, String name, boolean classifier) throws JSONException {
    return new JSONObject().put("id", id).put("name", name).put("is_classifier", classifier).put("collection_name", "Food");
  }

  /**
   * The brightness model estimates the sample's total as a percentage of the white sample's, plus
   * any model inputs; the ripeness model calls a sample ripe when that ratio is at least a half.
   */
  private static JSONObject apply(String modelId, JSONObject request) throws JSONException {
    double ratio = (double) total(request.getString("sample")) / total(request.getString("sample_white"));
    if (modelId.equals("m-brightness")) {
      double estimate = 100 * ratio;
      JSONArray inputs = request.optJSONArray("additional_model_inputs");
      for (int i = 0; inputs != null && i < inputs.length(); i++) {
        estimate += inputs.getDouble(i);
      }
      return new JSONObject().put("model_id", modelId).put("model_name", "Brightness").put("is_classifier", false)
        .put("target_attribute", new JSONObject().put("id", "brightness").put("type", "numeric").put("numeric_unit", "%"))
        .put("result", new JSONObject().put("value", estimate).put("label", "brightness"));
    }
    if (modelId.equals("m-ripeness")) {
      double ripe = Math.min(1, ratio);
      JSONObject first = new JSONObject().put("value", ripe >= 0.5 ? "ripe" : "unripe").put("confidence", Math.max(ripe, 1 - ripe));
      JSONObject second = new JSONObject().put("value", ripe >= 0.5 ? "unripe" : "ripe").put("confidence", Math.min(ripe, 1 - ripe));
      return new JSONObject().put("model_id", modelId).put("model_name", "Ripeness").put("is_classifier", true)
        .put("target_attribute", new JSONObject().put("id", "ripeness").put("type", "enumeration"))
        .put("result", new JSONObject().put("low_confidence", Math.abs(ripe - 0.5) < 0.1)
          .put("ranked_results", new JSONArray().put(first).put(second)));
    }
    return null;
  }

  private static long total(String base64) {
    long sum = 0;
    for (byte b : Base64.getMimeDecoder().decode(base64)) {
      sum += b & 0xFF;
    }
    return sum;
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
