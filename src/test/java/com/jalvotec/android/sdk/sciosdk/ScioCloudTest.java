/*
 * Drives sign-in through ScioLoginActivity and every ScioCloud request against CloudStandIn, a
 * local server that setUp seeds with one client, one user and one device version. The login page
 * is never rendered. Instead, the tests call the activity's WebViewClient with the URLs a browser
 * would reach, then read the result code and extras. Cloud answers come from background tasks and
 * reach Results through the main looper, so result() pumps that looper until an outcome is
 * recorded. Extra HttpServers and a silent socket stand in for broken or slow servers.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.ApiConfig;
import com.jalvotec.android.CalibrationThresholds;
import com.jalvotec.android.CloudPrefs;
import com.jalvotec.android.DevicePrefs;
import com.jalvotec.android.HttpRequestTask;
import com.jalvotec.android.ReadingRange;
import com.jalvotec.android.ScanReading;
import com.jalvotec.android.ScioCloudClient;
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
import com.jalvotec.android.stubs.CloudStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScioCloudTest {

  private static final String APP_ID = "app-1";
  private static final String REDIRECT = "https://app.example/signed-in";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Outcomes in arrival order: the success value, or for an error only its Integer code.
   */
  private final List<Object> results = new ArrayList<>();
  private final Results callback = new Results();
  private CloudStandIn cloud;

  private class Results implements ScioCloudUserCallback, ScioCloudModelsCallback, ScioCloudAnalyzeManyCallback,
    ScioCloudSCiOVersionCallback, ScioCloudAnalyzeCallback, ScioCloudCPModelsCallback {
    public void onSuccess(ScioUser user) { results.add(user); }
    /**
     * One raw-List method serves models, CP models and several-model analysis alike.
     */
    public void onSuccess(List models) { results.add(models); }
    public void onSuccess(String version) { results.add(version); }
    public void onSuccess(ScioModel model) { results.add(model); }
    public void onError(int code, String message) { results.add(code); }
  }

  @Before
  public void setUp() throws Exception {
    cloud = new CloudStandIn();
    cloud.clients.add(APP_ID);
    cloud.users.put("ada", new String[] {"Ada", "Lovelace"});
    cloud.deviceVersions.put("D1", "1.3");
    cloud.pointLibraryHere();
    // This field is static, and the probe test lowers it to 300 ms, so each test restores 10 s.
    HttpRequestTask.timeoutMillis = 10000;
    // the server probe runs once a process; only its own test runs it
    probed(true);
  }

  @After
  public void tearDown() {
    cloud.stop();
  }

  /**
   * Sets ScioCloudClient's private static syncGuard by reflection. A non-null value counts as
   * already probed. With null, the next ScioCloud construction probes the server, as
   * probeOnConstructionAndTimeoutMoveToNextServer shows.
   */
  private static void probed(boolean done) throws Exception {
    Field guard = ScioCloudClient.class.getDeclaredField("syncGuard");
    guard.setAccessible(true);
    guard.set(null, done ? new Object() : null);
  }

  /**
   * Runs main-looper tasks in 5 ms steps for up to 10 s of real time. This gives background
   * requests time to finish and their posted results time to land. Fails with "timed out" if done
   * never holds.
   */
  private static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * Waits for at least one outcome and consumes the oldest, so successive calls read results in
   * request order.
   */
  private Object result() {
    await(() -> !results.isEmpty());
    return results.remove(0);
  }

  /** A server on this machine that answers every request with this status and body. */
  private static HttpServer answering(int status, Function<HttpExchange, String> body) throws IOException {
    // Binding to loopback with port 0 picks any free port, which the tests read back from
    // getAddress().
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The body is built for each exchange, so it can echo the request. Its byte length goes into
      // the headers before the bytes are written.
      byte[] bytes = body.apply(exchange).getBytes();
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  /**
   * create() is enough: by then the activity has loaded its login URL into the WebView, which the
   * first test inspects.
   */
  private Activity login(String appId) {
    Intent intent = new Intent(app, ScioLoginActivity.class)
      .putExtra(ScioLoginActivity.INTENT_APPLICATION_ID, appId)
      .putExtra(ScioLoginActivity.INTENT_REDIRECT_URI, REDIRECT)
      .putExtra(ScioLoginActivity.INTENT_APPLICATION_SCOPE, "user_profile");
    return Robolectric.buildActivity(ScioLoginActivity.class, intent).create().get();
  }

  private static WebView web(Activity activity) {
    return activity.findViewById(com.jalvotec.android.R.id.scio_sdk_web);
  }

  /**
   * The client that the activity installed; calling its methods stands in for the WebView
   * navigating.
   */
  private static WebViewClient page(Activity activity) {
    return shadowOf(web(activity)).getWebViewClient();
  }

  private ScioCloud signedIn() {
    Activity activity = login(APP_ID);
    // The redirect carries the token in the URL fragment. The activity stores the token and the
    // application id in CloudPrefs, where the new ScioCloud reads them.
    page(activity).shouldOverrideUrlLoading(web(activity), REDIRECT + "#access_token=" + cloud.signIn("ada") + "&token_type=bearer");
    return new ScioCloud(app);
  }

  private static String spectrum(int value) {
    byte[] bytes = new byte[64];
    Arrays.fill(bytes, (byte) value);
    return Base64.encodeToString(bytes, Base64.DEFAULT);
  }

  /** A reading as ScioDevice builds it after a scan: the sample with the stored white reference. */
  private ScioReading reading(int sample) {
    // White reference spectra of 100, 10 and 1 are stored for device D1, the id seeded with
    // version 1.3 in setUp, before the sample reading is made.
    DevicePrefs prefs = new DevicePrefs(app);
    prefs.setAptinaId("D1");
    prefs.setI2S("tag");
    ReadingRange white = new ReadingRange();
    white.setReading(new ScanReading(null, spectrum(100), spectrum(10), spectrum(1), true));
    prefs.setWhiteReference(white);
    // The library ScioDevice that ScanReading takes, built on the same app context and so on the
    // same DevicePrefs.
    com.jalvotec.android.ScioDevice device = new com.jalvotec.android.ScioDevice(app, "00:11:22:33:44:55");
    return new ScioReading(new ScanReading(device, spectrum(sample), spectrum(10), spectrum(1), false));
  }

  @Test
  public void signInStoresTokenAndApplicationId() {
    Activity activity = login(APP_ID);
    assertTrue(shadowOf(web(activity)).getLastLoadedUrl().startsWith(cloud.authUrl() + "/login?response_type=token&client_id=app-1"));

    String token = cloud.signIn("ada");
    page(activity).shouldOverrideUrlLoading(web(activity), REDIRECT + "#access_token=" + token + "&token_type=bearer");

    // A successful redirect ends the activity at once with RESULT_OK, so no await is needed.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
    assertEquals(token, new CloudPrefs(app).getAccessToken());
    assertEquals(APP_ID, new CloudPrefs(app).getAppId());
    assertTrue(new ScioCloud(app).hasAccessToken());
  }

  @Test
  public void signInFailuresEndCanceledWithTheirCodes() {
    Activity denied = login(APP_ID);
    // An error in the redirect query ends the activity with code -1 and the error text as the
    // description.
    page(denied).shouldOverrideUrlLoading(web(denied), REDIRECT + "?error=access_denied");
    assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    assertEquals(-1, shadowOf(denied).getResultIntent().getIntExtra(ScioLoginActivity.ERROR_CODE, 0));
    assertEquals("access_denied", shadowOf(denied).getResultIntent().getStringExtra(ScioLoginActivity.ERROR_DESCRIPTION));

    Activity unknown = login("unknown-app");
    page(unknown).shouldOverrideUrlLoading(web(unknown), shadowOf(web(unknown)).getLastLoadedUrl());
    await(unknown::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
    assertEquals(400, shadowOf(unknown).getResultIntent().getIntExtra(ScioLoginActivity.ERROR_CODE, 0));
    assertEquals("Unknown application", shadowOf(unknown).getResultIntent().getStringExtra(ScioLoginActivity.ERROR_DESCRIPTION));
    assertNull(new CloudPrefs(app).getAccessToken());

    // Creating the activity without the extras throws.
    assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(ScioLoginActivity.class, new Intent(app, ScioLoginActivity.class)).create());
  }

  /**
   * Navigates to url, waits until the activity finishes canceled, and returns its error code extra
   * (0 if there is none).
   */
  private int pageError(String url) {
    Activity activity = login(APP_ID);
    page(activity).shouldOverrideUrlLoading(web(activity), url);
    await(activity::isFinishing);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent().getIntExtra(ScioLoginActivity.ERROR_CODE, 0);
  }

  @Test
  public void backAndUnreadablePagesEndCanceled() throws Exception {
    Activity back = login(APP_ID);
    back.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

    // a page that answers 400 with its query as the body
    HttpServer pages = answering(400, exchange -> exchange.getRequestURI().getQuery());
    // getQuery() decodes the percent escapes, so the second page's body is
    // {"page":1}{"error_type":"x"}.
    String page = "http://127.0.0.1:" + pages.getAddress().getPort() + "/?";
    // A plain-text body gives 500. A body with an error_type field gives the page's own 400. A
    // mailto link gives 500.
    assertEquals(500, pageError(page + "error_type"));
    assertEquals(400, pageError(page + "%7B%22page%22:1%7D%7B%22error_type%22:%22x%22%7D"));
    assertEquals(500, pageError("mailto:help@app.example"));
    pages.stop(0);
  }

  @Test
  public void slowLoginPageMovesToNextAuthServer() {
    // Points the second auth server at loopback port 1.
    ApiConfig.authUrls[1] = "http://127.0.0.1:1/auth";
    Activity activity = login(APP_ID);
    // Signals that the page started but never that it finished. After 10 s of main-looper time,
    // the activity has moved to the second auth server's login page and is still open.
    page(activity).onPageStarted(web(activity), shadowOf(web(activity)).getLastLoadedUrl(), null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertTrue(shadowOf(web(activity)).getLastLoadedUrl().startsWith("http://127.0.0.1:1/auth/login?"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void userModelsCpModelsAndVersion() {
    ScioCloud scioCloud = signedIn();

    scioCloud.getScioUser(callback);
    ScioUser user = (ScioUser) result();
    assertEquals("Ada", user.getFirstName());
    assertEquals("ada", user.getUsername());

    scioCloud.getModels(callback);
    List<ScioModel> models = (List<ScioModel>) result();
    assertEquals("m-brightness", models.get(0).getId());
    assertEquals(ScioModel.Type.ESTIMATION, models.get(0).getType());
    assertEquals(ScioModel.Type.CLASSIFICATION, models.get(1).getType());
    assertEquals("Food", models.get(1).getCollectionName());

    scioCloud.getCPModels(callback);
    ScioCPModel cpModel = ((List<ScioCPModel>) result()).get(0);
    assertEquals(List.of("1.2", "1.3"), cpModel.getScioVersions());

    // D1 was seeded with version 1.3 in setUp.
    scioCloud.getScioVersion("D1", callback);
    assertEquals("1.3", result());
  }

  @Test
  public void requestFromAnActivityShowsProgressUntilItsResult() {
    signedIn();
    // An Activity context on the main thread makes CloudRequestTask create a ProgressDialog. The
    // dialog shows from onPreExecute until onPostExecute dismisses it ahead of the callback, so it
    // is already hidden when the user arrives.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    new ScioCloud(activity).getScioUser(callback);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(result() instanceof ScioUser);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void analyzeWithOneModelAndWithSeveral() {
    ScioCloud scioCloud = signedIn();
    ScioReading reading = reading(60);

    // Sample 60 comes back as 60.0 %, and adding moisture 2.5 gives 62.5.
    scioCloud.analyze(reading, "m-brightness", callback);
    ScioModel brightness = (ScioModel) result();
    assertEquals(60.0, (Double) brightness.getAttributes().get(0).getValue(), 1e-9);
    assertEquals("%", brightness.getAttributes().get(0).getUnits());

    scioCloud.analyze(reading, "m-brightness", Map.of("moisture", 2.5f), callback);
    assertEquals(62.5, (Double) ((ScioModel) result()).getAttributes().get(0).getValue(), 1e-9);

    // Two model ids give a list in that order. The second entry holds a classification value with
    // its confidence.
    scioCloud.analyze(reading, List.of("m-brightness", "m-ripeness"), callback);
    List<ScioModel> many = (List<ScioModel>) result();
    assertEquals(2, many.size());
    assertEquals("ripe", many.get(1).getAttributes().get(0).getValue());
    assertEquals(0.6, many.get(1).getAttributes().get(0).getConfidence(), 1e-9);

    // An unknown model id reports 404 through onError.
    scioCloud.analyze(reading, "m-unknown", callback);
    assertEquals(404, result());
  }

  @Test
  public void errorsNotSignedInHttpStatusAndUnreadableAnswer() throws Exception {
    // Without a stored token, error 1001 is recorded during the call itself, so the test reads it
    // without waiting.
    new ScioCloud(app).getScioUser(callback);
    assertEquals(1001, results.remove(0));

    ScioCloud scioCloud = signedIn();
    scioCloud.getScioVersion("unknown-device", callback);
    assertEquals(404, result());

    // A 200 answer that is not the expected JSON gives 999.
    HttpServer garbage = answering(200, exchange -> "<html>");
    ApiConfig.apiUrls[0] = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/api";
    scioCloud.getModels(callback);
    assertEquals(999, result());
    garbage.stop(0);
  }

  @Test
  public void probeOnConstructionAndTimeoutMoveToNextServer() throws Exception {
    // The socket listens but never accepts, so connections open but no answer comes, and each
    // request runs into the 300 ms timeout.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      ApiConfig.apiUrls[0] = "http://127.0.0.1:" + silent.getLocalPort() + "/api";
      HttpRequestTask.timeoutMillis = 300;
      // fresh thresholds: only the probe meets the silent server
      new DevicePrefs(app).setCalibration(new CalibrationThresholds());
      probed(false);

      ScioCloud scioCloud = signedIn();
      await(() -> cloud.requests.contains("GET /api/user/me"));
      assertEquals(1, new CloudPrefs(app).getServerIndex());

      // Back on the silent server, a request times out with 522 and also advances the index to 1,
      // so the next call succeeds.
      new CloudPrefs(app).setServerIndex(0);
      scioCloud.getScioUser(callback);
      assertEquals(522, result());
      assertEquals(1, new CloudPrefs(app).getServerIndex());
      scioCloud.getScioUser(callback);
      assertEquals("Ada", ((ScioUser) result()).getFirstName());
    }
  }

  @Test
  public void deleteAccessTokenLogsOutAtTheAuthServer() {
    ScioCloud scioCloud = signedIn();
    String token = new CloudPrefs(app).getAccessToken();

    scioCloud.deleteAccessToken();
    assertFalse(scioCloud.hasAccessToken());
    await(() -> cloud.requests.contains("POST /auth/logout"));

    new CloudPrefs(app).setAccessToken(token);
    scioCloud.getScioUser(callback);
    assertEquals(401, result());
  }

  @Test
  public void constructionRefreshesStaleCalibrationThresholds() {
    DevicePrefs prefs = new DevicePrefs(app);
    prefs.setAptinaId("D1");
    cloud.thresholds.put("D1", new int[] {5, 2, 3, 60});

    signedIn();
    // Constructing ScioCloud fetches the thresholds in the background. The fourth value, 60, is
    // stored as 60 * 60 * 1000 = 3,600,000.
    await(() -> prefs.getCalibration().getScanDiff() == 5);
    assertEquals(3.0f, prefs.getCalibration().getTempDiff(), 0);
    assertEquals(60 * 60 * 1000, prefs.getCalibration().getTimeDiff());
  }
}
