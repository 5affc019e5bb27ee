package com.jalvotec.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvotec.android.R;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.sciosdk.ScioCloud;
import com.jalvotec.android.sdk.sciosdk.ScioDevice;
import com.jalvotec.android.sdk.sciosdk.ScioLoginActivity;
import com.jalvotec.android.stubs.CloudStandIn;
import com.jalvotec.android.stubs.SpectrometerStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, on Robolectric with the two stand-ins: sign in, then the device
 * and cloud jobs in order, each result printed as it comes. Run it with
 * mvn -B test -Dtest=ScioExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ScioExample {

  private static final String ADDRESS = "00:11:22:33:44:55";
  private int answers;
  private ScioReading scan;

  private void print(String line) {
    System.out.println("[example] " + line);
    answers++;
  }

  /** Lets the app's main looper and the library's background requests run until the next answer. */
  private void next() throws InterruptedException {
    int before = answers;
    for (int i = 0; i < 2000 && answers == before; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  private static String describe(ScioModel model) {
    StringBuilder text = new StringBuilder(model.getName() + ":");
    for (ScioAttribute<?> attribute : model.getAttributes()) {
      text.append(" ").append(attribute.getValue()).append(attribute.getUnits() != null ? " " + attribute.getUnits() : "")
        .append(attribute.getConfidence() != null ? " (confidence " + attribute.getConfidence() + ")" : "");
    }
    return text.toString();
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    CloudStandIn cloud = new CloudStandIn();
    cloud.clients.add("example-app");
    cloud.users.put("ada", new String[] {"Ada", "Lovelace"});
    cloud.pointLibraryHere();
    SpectrometerStandIn.hostService(app);
    new SpectrometerStandIn(ADDRESS);

    Intent login = new Intent(app, ScioLoginActivity.class)
      .putExtra(ScioLoginActivity.INTENT_APPLICATION_ID, "example-app")
      .putExtra(ScioLoginActivity.INTENT_REDIRECT_URI, "https://example.app/signed-in")
      .putExtra(ScioLoginActivity.INTENT_APPLICATION_SCOPE, "user_profile");
    Activity activity = Robolectric.buildActivity(ScioLoginActivity.class, login).create().get();
    WebView page = activity.findViewById(R.id.scio_sdk_web);
    print("sign-in page: " + shadowOf(page).getLastLoadedUrl());
    // the page, once the user signs in, redirects with the token
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.app/signed-in#access_token=" + cloud.signIn("ada"));
    print("sign in: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));

    ScioCloud scioCloud = new ScioCloud(app);
    final ScioDevice device = new ScioDevice(app, ADDRESS);
    print("created ScioCloud (signed in: " + scioCloud.hasAccessToken() + ") and ScioDevice " + device.getAddress());

    device.setScioDisconnectCallback(() -> print("disconnected"));
    device.connect(new ScioDeviceConnectHandler() {
      public void onConnected() { print("connected to " + device.getAddress() + ", device id " + device.getId()); }
      public void onConnectFailed() { print("connect failed"); }
      public void onTimeout() { print("connect timed out"); }
    });
    next();
    print("calibration needed: " + device.isCalibrationNeeded());

    device.calibrate(new ScioDeviceCalibrateHandler() {
      public void onSuccess() { print("calibrated; calibration needed: " + device.isCalibrationNeeded()); }
      public void onError() { print("calibrate failed"); }
      public void onTimeout() { print("calibrate timed out"); }
    });
    next();

    device.scan(new ScioDeviceScanHandler() {
      public void onSuccess(ScioReading reading) {
        scan = reading;
        print("scanned: sample " + reading.getId().trim().substring(0, 16) + "..., white reference "
          + reading.getNextReading().getId().trim().substring(0, 16) + "...");
      }
      public void onNeedCalibrate() { print("scan: calibrate first"); }
      public void onError() { print("scan failed"); }
      public void onTimeout() { print("scan timed out"); }
    });
    next();

    device.readBattery(new ScioDeviceBatteryHandler() {
      public void onSuccess(ScioBattery battery) { print("battery: " + battery.getChargePercentage() + "%, charging: " + battery.isCharging()); }
      public void onError() { print("battery read failed"); }
      public void onTimeout() { print("battery read timed out"); }
    });
    next();

    device.renameDevice("Kitchen", new ScioDeviceCallbackHandler() {
      public void onSuccess() { print("renamed to Kitchen"); }
      public void onError() { print("rename refused"); }
      public void onTimeout() { print("rename timed out"); }
    });
    next();

    scioCloud.getScioUser(new ScioCloudUserCallback() {
      public void onSuccess(ScioUser user) { print("user: " + user.getFirstName() + " " + user.getLastName() + " (" + user.getUsername() + ")"); }
      public void onError(int error, String message) { print("user: error " + error); }
    });
    next();

    scioCloud.getModels(new ScioCloudModelsCallback() {
      public void onSuccess(List<ScioModel> models) {
        StringBuilder text = new StringBuilder("models:");
        for (ScioModel model : models) {
          text.append(" ").append(model.getId()).append(" (").append(model.getType()).append(")");
        }
        print(text.toString());
      }
      public void onError(int error, String message) { print("models: error " + error); }
    });
    next();

    scioCloud.getCPModels(new ScioCloudCPModelsCallback() {
      public void onSuccess(List<ScioCPModel> models) { print("CP models: " + models.get(0).getName() + " for versions " + models.get(0).getScioVersions()); }
      public void onError(int error, String message) { print("CP models: error " + error); }
    });
    next();

    cloud.deviceVersions.put(device.getId(), "1.3");
    scioCloud.getScioVersion(device.getId(), new ScioCloudSCiOVersionCallback() {
      public void onSuccess(String version) { print("device version: " + version); }
      public void onError(int error, String message) { print("device version: error " + error); }
    });
    next();

    scioCloud.analyze(scan, "m-brightness", new ScioCloudAnalyzeCallback() {
      public void onSuccess(ScioModel model) { print("analyzed with one model: " + describe(model)); }
      public void onError(int error, String message) { print("analyze: error " + error); }
    });
    next();

    scioCloud.analyze(scan, List.of("m-brightness", "m-ripeness"), new ScioCloudAnalyzeManyCallback() {
      public void onSuccess(List<ScioModel> models) {
        for (ScioModel model : models) {
          print("analyzed with several models: " + describe(model));
        }
      }
      public void onError(int error, String message) { print("analyze several: error " + error); }
    });
    next();

    scioCloud.deleteAccessToken();
    print("token deleted; signed in: " + scioCloud.hasAccessToken());
    device.disconnect();
    cloud.stop();
  }
}
