/*
 * Exercises the sdk ScioDevice against SpectrometerStandIn, which is hosted as the app's
 * connection service and answers at ADDRESS. The tests cover connect, calibrate, scan, battery,
 * rename, the button and disconnect callbacks, and timeouts. Every handler appends a short event
 * name. last() runs pending main-looper tasks before reading the newest event, so a test issues a
 * call and then asserts on last(). Two tests work on other classes directly: the library
 * ScioDevice's calibration policy, read from DevicePrefs, and BLEUtils' support check under
 * shadowed Bluetooth settings.
 */
package com.jalvotec.android.sdk.sciosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.CalibrationPolicy;
import com.jalvotec.android.CalibrationThresholds;
import com.jalvotec.android.DevicePrefs;
import com.jalvotec.android.ReadingRange;
import com.jalvotec.android.ScanReading;
import com.jalvotec.android.TemperatureResponseHandler.TemperatureReading;
import com.jalvotec.android.scioconnection.utils.BLEUtils;
import com.jalvotec.android.sdk.callback.device.ScioDeviceBatteryHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCalibrateHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceCallbackHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceConnectHandler;
import com.jalvotec.android.sdk.callback.device.ScioDeviceScanHandler;
import com.jalvotec.android.sdk.model.ScioBattery;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.stubs.SpectrometerStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScioDeviceTest {

  private static final String ADDRESS = "00:11:22:33:44:55";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Event names from all handlers, in arrival order.
   */
  private final List<String> events = new ArrayList<>();
  private SpectrometerStandIn standIn;
  private ScioReading reading;
  private ScioBattery battery;

  private final ScioDeviceConnectHandler connectHandler = new ScioDeviceConnectHandler() {
    public void onConnected() { events.add("connected"); }
    public void onConnectFailed() { events.add("connect failed"); }
    public void onTimeout() { events.add("connect timeout"); }
  };

  private final ScioDeviceCalibrateHandler calibrateHandler = new ScioDeviceCalibrateHandler() {
    public void onSuccess() { events.add("calibrated"); }
    public void onError() { events.add("calibrate error"); }
    public void onTimeout() { events.add("calibrate timeout"); }
  };

  private final ScioDeviceScanHandler scanHandler = new ScioDeviceScanHandler() {
    // Keeps the reading for later checks as well as logging the event.
    public void onSuccess(ScioReading r) { reading = r; events.add("scanned"); }
    public void onNeedCalibrate() { events.add("need calibrate"); }
    public void onError() { events.add("scan error"); }
    public void onTimeout() { events.add("scan timeout"); }
  };

  private final ScioDeviceBatteryHandler batteryHandler = new ScioDeviceBatteryHandler() {
    public void onSuccess(ScioBattery b) { battery = b; events.add("battery"); }
    public void onError() { events.add("battery error"); }
    public void onTimeout() { events.add("battery timeout"); }
  };

  private final ScioDeviceCallbackHandler renameHandler = new ScioDeviceCallbackHandler() {
    public void onSuccess() { events.add("renamed"); }
    public void onError() { events.add("rename error"); }
    public void onTimeout() { events.add("rename timeout"); }
  };

  @Before
  public void setUp() {
    SpectrometerStandIn.hostService(app);
    standIn = new SpectrometerStandIn(ADDRESS);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Connects and requires the connected event after one pass of the main looper.
   */
  private ScioDevice connected() {
    ScioDevice device = new ScioDevice(app, ADDRESS);
    device.connect(connectHandler);
    assertEquals("connected", last());
    return device;
  }

  /**
   * Throws an index error if no event has arrived yet.
   */
  private String last() {
    idle();
    return events.get(events.size() - 1);
  }

  @Test
  public void firstConnectReadsIdentityAndLaterConnectSkipsIt() {
    ScioDevice device = connected();
    assertTrue(device.isConnected());
    assertEquals(ADDRESS, device.getAddress());
    // the Aptina id comes byte-swapped in pairs from the DSP answer
    assertEquals("2211443366558877", device.getId());
    // A first connect sends two commands, 0x84 then 0x01.
    assertEquals(List.of((byte) 0x84, (byte) 0x01), standIn.commands);

    device.disconnect();
    // After a disconnect, a new connect to the same address sends nothing more. The count stays at
    // 2, so the identity read earlier is reused.
    ScioDevice again = connected();
    assertTrue(again.isConnected());
    assertEquals(2, standIn.commands.size());
  }

  @Test
  public void calibrateThenScanGivesReadingWithWhiteReferenceAndCountsIt() {
    ScioDevice device = connected();
    assertTrue(device.isCalibrationNeeded());
    // With no white reference yet, scanning reports "need calibrate" instead of giving a reading.
    device.scan(scanHandler);
    assertEquals("need calibrate", last());

    device.calibrate(calibrateHandler);
    assertEquals("calibrated", last());
    DevicePrefs prefs = new DevicePrefs(app);
    assertFalse(device.isCalibrationNeeded());
    // Calibration stores the white reference sample in DevicePrefs.
    String white = prefs.getWhiteReferenceSample();
    assertNotNull(white);

    device.scan(scanHandler);
    assertEquals("scanned", last());
    assertEquals(white, reading.getNextReading().getId());
    assertEquals("I2S-STANDIN", reading.getSourceName());
    assertEquals(device.getId(), reading.getSourceId());
    assertFalse(white.equals(reading.getId()));
    assertEquals(1, prefs.getNumberOfScans());

    CalibrationThresholds thresholds = new CalibrationThresholds();
    // A scan limit of 1: with one scan already counted, the scan still succeeds, and only
    // afterwards is calibration needed.
    thresholds.setScanDiff(1);
    prefs.setCalibration(thresholds);
    device.scan(scanHandler);
    assertEquals("scanned", last());
    assertTrue(device.isCalibrationNeeded());
  }

  @Test
  public void calibrationPolicyChecksInOrder() {
    // The library ScioDevice returns the CalibrationPolicy itself; with nothing stored, it is
    // NEVER.
    com.jalvotec.android.ScioDevice device = new com.jalvotec.android.ScioDevice(app, ADDRESS);
    DevicePrefs prefs = new DevicePrefs(app);
    assertEquals(CalibrationPolicy.NEVER, device.isCalibrationNeeded());

    prefs.setAptinaId("A1");
    prefs.setI2S("tag");
    // A two-minute-old white reference with bounds 29 to 31 and temperatures 30, 30, 25 needs no
    // calibration.
    ReadingRange white = new ReadingRange();
    white.setLowerBound(29);
    white.setUpperBound(31);
    white.setReading(new ScanReading(null, "s", "d", "g", System.currentTimeMillis() - 120000, true));
    prefs.setWhiteReference(white);
    prefs.setTemperatures(new TemperatureReading(30, 30, 25));
    assertEquals(CalibrationPolicy.NO_NEED, device.isCalibrationNeeded());

    CalibrationThresholds thresholds = new CalibrationThresholds();
    thresholds.setTempDiff(2);
    prefs.setCalibration(thresholds);
    // With tempDiff 2, moving the first temperature from 30 to 33 gives TEMP_THRESHOLD.
    prefs.setTemperatures(new TemperatureReading(33, 30, 25));
    assertEquals(CalibrationPolicy.TEMP_THRESHOLD, device.isCalibrationNeeded());

    thresholds.setScanDiff(2);
    prefs.setCalibration(thresholds);
    // Two scans reach scanDiff 2, and the scan limit wins over the temperature that is still out
    // of range.
    prefs.incrementNumberOfScans();
    prefs.incrementNumberOfScans();
    assertEquals(CalibrationPolicy.EXCEED_SCANS_LIMIT, device.isCalibrationNeeded());

    // timeDiff 1 against a reference two minutes old gives TIME_THRESHOLD ahead of both other
    // causes. The checks therefore rank time, then scans, then temperature.
    thresholds.setTimeDiff(1);
    prefs.setCalibration(thresholds);
    assertEquals(CalibrationPolicy.TIME_THRESHOLD, device.isCalibrationNeeded());
  }

  @Test
  public void readBatteryAndServeSecondReadFromCache() {
    ScioDevice device = connected();
    device.readBattery(batteryHandler);
    assertEquals("battery", last());
    assertEquals(80, battery.getChargePercentage());
    assertTrue(battery.isCharging());

    battery = null;
    // The second read answers from cache before the looper runs. Idling afterwards shows that no
    // second 0x05 was sent.
    device.readBattery(batteryHandler);
    assertEquals(80, battery.getChargePercentage());
    idle();
    assertEquals(1, standIn.commands.stream().filter(c -> c == 0x05).count());
  }

  @Test
  public void batteryBelowFirmware149TakesLevelFromVoltageAndErrorIsNotCharging() {
    // 0x90 is firmware 144, below 149, so the level comes from the 3800 voltage, here 50 %.
    // Battery state 6 reads as not charging.
    standIn.firmwareVersion = 0x90;
    standIn.batteryVoltage = 3800;
    standIn.batteryState = 6;
    ScioDevice device = connected();
    device.readBattery(batteryHandler);
    assertEquals("battery", last());
    assertEquals(50, battery.getChargePercentage());
    assertFalse(battery.isCharging());
  }

  @Test
  public void renameDeviceAndRefuseEmptyName() {
    ScioDevice device = connected();
    device.renameDevice("Kitchen", renameHandler);
    assertEquals("renamed", last());
    assertEquals("Kitchen", standIn.name);

    device.renameDevice("", renameHandler);
    assertEquals("rename error", last());
    device.renameDevice("ABCDEFGHIJKLMNOPQ", renameHandler);
    assertEquals("rename error", last());
    assertEquals("Kitchen", standIn.name);
  }

  @Test
  public void buttonAndDisconnectCallbacks() {
    ScioDevice device = connected();
    device.setButtonPressedCallback(() -> events.add("button"));
    device.setScioDisconnectCallback(() -> events.add("disconnected"));

    standIn.pressButton();
    assertEquals("button", last());

    // A link drop from the device side calls the disconnect callback and clears isConnected.
    standIn.dropLink();
    assertEquals("disconnected", last());
    assertFalse(device.isConnected());

    ScioDevice other = connected();
    other.setScioDisconnectCallback(() -> events.add("app disconnected"));
    // A disconnect from the app side also calls the disconnect callback.
    other.disconnect();
    assertEquals("app disconnected", last());
    assertFalse(other.isConnected());
  }

  @Test
  public void connectWithoutAddressFailsAndSilentDeviceTimesOut() {
    // A null address fails at once.
    new ScioDevice(app, null).connect(connectHandler);
    assertEquals("connect failed", last());

    new ScioDevice(app, "66:77:88:99:AA:BB").connect(connectHandler);
    idle();
    assertEquals(1, events.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals("connect timeout", last());
  }

  @Test
  public void failedConnectClosesItsGattAndReportsConnectFailedOnly() {
    String silent = "66:77:88:99:AA:BB";
    List<BluetoothGatt> gatts = new ArrayList<>();
    // Captures each BluetoothGatt opened for the silent address.
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(silent)).setGattConnectionInterceptor(gatts::add);
    new ScioDevice(app, silent).connect(false, connectHandler);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // Within 5 s of looper time, the gatt of this attempt is closed.
    assertTrue(shadowOf(gatts.get(0)).isClosed());

    // The connect-failed broadcast then gives exactly one "connect failed", and 15 more seconds
    // add no timeout.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECT_FAILED"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals(List.of("connect failed"), events);
  }

  @Test
  public void bleSupportBranches() {
    PackageManager packageManager = app.getPackageManager();
    // Without the BLE feature the answer is NO_BLE. With the feature, the adapter's enabled state
    // decides between ALL_GOOD and BLUETOOTH_DISABLED. An unsupported adapter gives NO_BLUETOOTH
    // even with BLE declared.
    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    assertEquals(BLEUtils.SupportStatus.NO_BLE, BLEUtils.isSupported(app));

    shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    assertEquals(BLEUtils.SupportStatus.ALL_GOOD, BLEUtils.isSupported(app));

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals(BLEUtils.SupportStatus.BLUETOOTH_DISABLED, BLEUtils.isSupported(app));

    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    assertEquals(BLEUtils.SupportStatus.NO_BLUETOOTH, BLEUtils.isSupported(app));
  }
}
