/*
 * Runs a bound Android service that manages one Bluetooth LE GATT connection and turns client
 * requests into command writes on the device's control characteristic. Clients bind, call connect,
 * and learn about connection, discovery and incoming data through local broadcasts sent from the
 * gatt callback. performCommand, which must run on the main thread, queues a ResponseHandler,
 * switches report notifications off and on, creates a fresh PacketAssembler for that handler and
 * writes the built command. Bytes arriving on the receive characteristic then go to that
 * assembler, and write results are passed to it as well. Bind counts drive a delayed message that
 * closes the gatt once no client is bound.
 */
package com.jalvotec.android.scioconnection.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvotec.android.CommandBuilder;
import com.jalvotec.android.CommandData;
import com.jalvotec.android.DeviceInfo;
import com.jalvotec.android.PacketAssembler;
import com.jalvotec.android.ResponseHandler;
import com.jalvotec.android.TaggedLogger;
import com.jalvotec.android.scioconnection.utils.BLEUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// CLASS FOR HANDLING BLUETOOTH MANAGEMENT
//*****************************************************************************
public class SCiOBLeService extends Service {
//*****************************************************************************

  private static final TaggedLogger logger = TaggedLogger.create(SCiOBLeService.class);

  // CONSTANTS
  // ===========================================================================
  private static final String SCIO_SERVICE_UUID = "00003490-0000-1000-8000-00805f9b34fb";
  /**
   * Characteristic whose data is passed to the packet assembler in handleCharacteristicData; data
   * from other characteristics is only broadcast.
   */
  private static final String RECEIVE_CHARACTERISTIC_UUID = "00003491-0000-1000-8000-00805f9b34fb";
  /**
   * Characteristic that performCommand writes each built command to, looked up through
   * getControlCharacteristic.
   */
  private static final String CONTROL_CHARACTERISTIC_UUID = "00003492-0000-1000-8000-00805f9b34fb";
  /**
   * Characteristic whose notifications setStatusNotification switches; its changes are broadcast
   * but never parsed here.
   */
  private static final String STATUS_NOTIFICATION_UUID = "00003493-0000-1000-8000-00805f9b34fb";
  // ===========================================================================

  // Timing parameters and shared device state.

  public static long commandIntervalMs = 1;
  /**
   * Pause between lookups in getControlCharacteristic; with its 10 retries, the default of 1 ms
   * blocks the caller for roughly 10 ms at most.
   */
  public static long retryDelayMs = 1;
  public static long defaultTimeoutMs = 1000;
  /**
   * Last RSSI from onReadRemoteRssi; failed reads and disconnects reset it to -1000, so that value
   * marks no reading. It is static, so every instance shares it.
   */
  public static int rssi = -1000;
  public static int unsetValue = -1;
  public static int secondUnsetValue = -1;
  public static int thirdUnsetValue = -1;
  public static int fourthUnsetValue = -1;
  /**
   * Counts successful connections for the life of the process; it is raised in
   * onConnectionStateChange and never reset here.
   */
  public static int connectCount = 0;

  // Tempories and helpers
  // ===========================================================================
  public static float unsetFloat = -1.0f;
  /**
   * Start time of the last command write; performCommand compares it with commandIntervalMs to
   * space consecutive writes.
   */
  private long lastCommandTime = System.currentTimeMillis();
  /**
   * Only reset to zero on a successful connection in the shown code.
   */
  private int reconnectTries = 0;
  private Handler mainHandler;
  /**
   * Both handlers run on the main looper. timeoutHandler carries only the connect timeout, so
   * removeCallbacksAndMessages(null) on it cancels that timeout without dropping work posted to
   * mainHandler.
   */
  private Handler timeoutHandler;
  /**
   * Supplies the expected response count per command id. setDeviceInfo and performCommand both
   * fall back to DEFAULT on null, so the lookup in performCommand has a value to use.
   */
  private DeviceInfo deviceInfo = DeviceInfo.DEFAULT;

  /**
   * Registered in onCreate for the DISCONNECT_GATT action and unregistered in onDestroy; it lets
   * other components request closeGatt without holding the binder.
   */
  private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      logger.debug("disconnect receiver - close gatt connection - request");

      // post closing of the connection to the main looper so it runs after the work already queued there

      mainHandler.post(new Runnable() {
        @Override
        public void run() {

          logger.debug("disconnect receiver - close gatt connection on handler");

          closeGatt();
        }
      });
    }
  };
  // ===========================================================================
  private PacketAssembler responseParser; // reponsible for buffering and parsing data from scio
  // ===========================================================================
  private boolean connected = false;
  // ===========================================================================
  private boolean scioServiceFound = false; // is scio service found?
  // ===========================================================================
  private BluetoothGattService scioService = null;
  // ===========================================================================
  private LinkedList<ResponseHandler> commandQueue = new LinkedList<>();
  // ===========================================================================
  private AtomicInteger bindCount = new AtomicInteger(0); // number of clients bound to this service
  // ===========================================================================
  private Handler serviceKillerHandler;
  // -----------------------------------------------------------
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  // -----------------------------------------------------------
  private String deviceAddress;
  /**
   * Holds STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. connect reads it to skip
   * duplicate requests, while the callback, the connect timeout and closeGatt reset it.
   */
  private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
  /**
   * Set only in onServicesDiscovered, not when connectGatt returns. Until discovery completes,
   * writeCharacteristic, setCharacteristicNotification and closeGatt therefore see null and return
   * early.
   */
  private BluetoothGatt bluetoothGatt;

  // Implements callback methods for GATT events that the app cares about.  For example,
  // connection change and services discovered.
  // ===========================================================================
  private final BluetoothGattCallback gattCallback =
  new BluetoothGattCallback() {

    // Invoked when connection state changes
    // ---------------------------------------------------------------------------
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

      // Cleared before any branch, so every state other than a successful connect leaves connected
      // false; only the GATT_SUCCESS branch sets it back to true.
      connected = false;

      // if connected
      if (newState == BluetoothProfile.STATE_CONNECTED) {

        // with success
        if (status == BluetoothGatt.GATT_SUCCESS) {

          logger.debug("reset reconnect tries");
          reconnectTries = 0;

          // update
          connected = true;
          connectionState = BluetoothProfile.STATE_CONNECTED;
          // Cancels the 5 second timeout posted by connect, so it cannot close this now-live gatt.
          timeoutHandler.removeCallbacksAndMessages(null);

          connectCount++;

          broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED");
          logger.debug("Connected to GATT server - call discovery on handler");

          // Discovery is started on the main looper instead of inside this callback; its outcome
          // arrives in onServicesDiscovered, which is where bluetoothGatt gets stored.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              logger.debug("Attempting to start service discovery on handler:" + gatt.discoverServices());
            }
          });
        }
        else {

          // A connect that reports a non-success status is treated exactly like a disconnect: the
          // gatt is closed and listeners receive ACTION_GATT_DISCONNECTED.
          gatt.close();
          scioServiceFound = false;
          rssi = -1000;

          // update

          logger.debug("Connected to GATT server - gatt failed.");
          connectionState = BluetoothProfile.STATE_DISCONNECTED;
          // Also cancels any pending connect timeout, because the gatt it would close has already
          // been closed above.
          timeoutHandler.removeCallbacksAndMessages(null);

          broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED");
        }
      }

      // if disconncted
      else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

        logger.debug("Disconnected from GATT server.");

        // close gatt
        if (gatt != null) {

          logger.debug("close gatt service");
          // Only the callback's gatt is closed here; the bluetoothGatt field keeps its reference
          // until closeGatt clears it.
          gatt.close();
        }

        scioServiceFound = false;
        rssi = -1000;

        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        timeoutHandler.removeCallbacksAndMessages(null);

        broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_DISCONNECTED");
      }
    }
    // ---------------------------------------------------------------------------

    // New services discovered
    // ---------------------------------------------------------------------------
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

      // Stores the gatt that completed discovery, so that getScioService, writeCharacteristic and
      // closeGatt all use this object from now on.
      SCiOBLeService.this.bluetoothGatt = gatt;

      logger.debug("onScioServicesDiscovered received, status success: " + (status == BluetoothGatt.GATT_SUCCESS));

      // if status is good - then will want to extract service from gatt
      if (status == BluetoothGatt.GATT_SUCCESS) {

        // read all gatt services while looking for scio service
        List<BluetoothGattService> scioServices = gatt.getServices();

        // Loops over all services without breaking, so the service broadcast below is sent after
        // the last one has been checked. If the UUID matched more than once, the last match is
        // kept.
        for (BluetoothGattService service : scioServices) {

          logger.debug("-- service: " + service.getUuid().toString());

          // UUID.toString yields lowercase text, so this string match only works while the
          // constant stays lowercase.
          if (SCIO_SERVICE_UUID.equals(service.getUuid().toString())) {

            logger.debug("scio service found");

            scioServiceFound = true;
            connected = true;
            scioService = service;
          }
        }

        // notify subscribers of gatt services discovered (and scio)
        broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED");
      }
      else {

        // notify subscribers of gatt services discovery failure
        broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_SERVICES_DISCOVERED_FAILED");

        scioServiceFound = false;
      }
    }

    // ---------------------------------------------------------------------------
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      logger.debug("on characteristic write - success: " + (status == BluetoothGatt.GATT_SUCCESS));

      // Forwards the write outcome to the current packet assembler. performCommand creates that
      // assembler before its first write, so a write result always finds one there.
      handleWriteResult(characteristic, status);
    }
    // ---------------------------------------------------------------------------

    // Result of a characteristic read operation
    // ---------------------------------------------------------------------------
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

      logger.debug("on characteristic read");

      // if read was successful
      if (status == BluetoothGatt.GATT_SUCCESS) {

        // The broadcast goes out before parsing, so listeners get the raw bytes of every
        // characteristic, not only the receive one.
        broadcastCharacteristic("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE", characteristic);
        handleCharacteristicData(characteristic, characteristic.getValue());
      }
      else {

        logger.debug("on characteristic read - status in not success, status=" + status);
      }
    }

    // CharacteristicChanged
    // ---------------------------------------------------------------------------
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

      logger.debug("on characteristic changed: " + characteristic.getUuid().toString());

      broadcastCharacteristic("com.jalvotec.android.scioconnection.ACTION_DATA_AVAILABLE", characteristic);

      try {
        // An exception raised while parsing is caught and dropped, so the callback returns
        // normally; the broadcast above has already gone out.
        handleCharacteristicData(characteristic, characteristic.getValue());
      }
      catch (Exception e) {
      }
    }

    // Remote RSSI read
    // ---------------------------------------------------------------------------
    @Override
    public void onReadRemoteRssi (BluetoothGatt gatt, int rssiValue, int status) {

      // A failed read sets rssi to -1000, the same value the disconnect paths use.
      if (status == BluetoothGatt.GATT_SUCCESS) {

        rssi = rssiValue;
      }
      else {

        rssi = -1000;
      }
    }
  };

  // ===========================================================================
  private void handleCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] b) {

    // if characteristic is report
    if (RECEIVE_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString())) {

      logger.debug("on report characteristics changed!");
      // Each fragment is appended in arrival order to the assembler created for the current
      // command. performCommand must have created responseParser before receive notifications
      // arrive.
      responseParser.receive(b);

      if (responseParser.isComplete()) {
        logger.debug("done reading response data");
      }
    }
  }
  // ---------------------------------------------------------------------------

  // CharacteristicWrite result
  // ===========================================================================
  private void handleWriteResult(BluetoothGattCharacteristic characteristic, int status) {
    responseParser.notifyResult(status == BluetoothGatt.GATT_SUCCESS);
  }


  /**
   * Returned from onBind, so clients in the same process get the service instance and call its
   * public methods directly.
   */
  public class LocalBinder extends Binder {
    public SCiOBLeService getService() {
      return SCiOBLeService.this;
    }
  }
  // ---------------------------------------------------------------------------

  // SERVICE SETUP
  // ---------------------------------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    logger.debug("on create");

    // All three handlers use the main looper. Posted closes, the connect timeout and
    // service-killer messages therefore run on the same thread that performCommand requires.
    mainHandler = new Handler(getApplication().getMainLooper());
    timeoutHandler = new Handler(getApplication().getMainLooper());

    // Handles delayed messages: what 1 closes the gatt and what 2 stops the service. Each acts
    // only if no client is bound when the message is delivered, so a client that binds again
    // within the delay keeps the connection.
    serviceKillerHandler = new Handler(getApplication().getMainLooper(), new Handler.Callback() {

      @Override
      public boolean handleMessage(Message message) {

        logger.debug("service killer: " + message.what);

        switch (message.what) {

          case 1:
            if (bindCount.intValue() < 1) {
              logger.debug("service killer - close gatt");
              closeGatt();
            }
            break;

          case 2:
            if (bindCount.intValue() < 1) {
              logger.debug("service killer - stop self");
              stopSelf();
            }
            break;
        }

        // Returning false lets the Handler's own handleMessage run afterwards, which does nothing
        // for a plain Handler.
        return false;
      }
    });

    // Registered on the context, not with LocalBroadcastManager, so the DISCONNECT_GATT request
    // has to be sent with the context's sendBroadcast.
    registerReceiver(disconnectReceiver, new IntentFilter("com.jalvotec.android.scioconnection.DISCONNECT_GATT"));
  }
  // ---------------------------------------------------------------------------

  // SERVICE SETUP
  // ---------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    logger.debug("on start: " + bindCount.intValue());

    return super.onStartCommand(intent, flags, startId);
  }
  // ---------------------------------------------------------------------------

  // ---------------------------------------------------------------------------
  @Override
  public IBinder onBind(Intent intent) {

    // Each bind raises the count that the service-killer checks before closing or stopping.
    int count = bindCount.incrementAndGet();
    logger.debug("on bind: " + count);

    return binder;
  }
  // ---------------------------------------------------------------------------

  // ---------------------------------------------------------------------------
  @Override
  public boolean onUnbind(Intent intent) {

    int count = bindCount.decrementAndGet();
    logger.debug("on unbind: " + count);

    // if last rebind disappears
    if (count == 0) {

      // Waits 2000 ms before closing. The message is not removed on rebind; instead, a rebind
      // raises bindCount above zero and the handler then skips the close.
      serviceKillerHandler.sendEmptyMessageDelayed(1, 2000);
    }

    // Returning true makes the system call onRebind for later binds, which is where bindCount is
    // raised again.
    return true;
  }
  // ---------------------------------------------------------------------------

  // ---------------------------------------------------------------------------
  @Override
  public void onRebind(Intent intent) {

    int count = bindCount.incrementAndGet();

    logger.debug("on rebind: " + count);

    super.onRebind(intent);
  }

  // ---------------------------------------------------------------------------
  @Override
  public void onDestroy() {
    logger.debug("on destroy called");
    // Pending timeouts and posted work are cleared before closing, so none of them runs after the
    // service is gone; the receiver is unregistered before the superclass call.
    timeoutHandler.removeCallbacksAndMessages(null);
    mainHandler.removeCallbacksAndMessages(null);
    closeGatt();
    unregisterReceiver(disconnectReceiver);
    super.onDestroy();
  }
  // ---------------------------------------------------------------------------

  private final IBinder binder = new LocalBinder();


  // BLUETOOTH SETUP
  // ---------------------------------------------------------------------------
  public boolean initialize() {

    // Get a reference to BluetoothAdapter through BluetoothManager.
    if (bluetoothManager == null) {

      // The manager is cached across calls, while the adapter below is fetched again on every
      // call.
      bluetoothManager = BLEUtils.getBluetoothManager(this);

      if (bluetoothManager == null) {
        logger.error("Unable to initialize BluetoothManager.");
        return false;
      }
    }

    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      logger.error("Unable to obtain a BluetoothAdapter.");
      return false;
    }

    return true;
  }


  // BLUETOOTH LOW ENERGY SETUP
  // ---------------------------------------------------------------------------
  public boolean ensureInitialized(boolean autoInitialize) {

    // A non-null adapter counts as initialized; with autoInitialize false, nothing is created and
    // false is returned if there is no adapter yet.
    boolean isInitialized = bluetoothAdapter != null;

    if (!isInitialized && autoInitialize) {

      isInitialized = initialize();
    }

    return isInitialized;
  }


  // ---------------------------------------------------------------------------
  /**
   * Connects to the GATT server hosted on the Bluetooth LE device.
   *
   * @param targetDeviceAddress The device address of the destination device.
   * @return Return true if the connection is initiated successfully. The connection result
   * is reported asynchronously through the
   * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
   * callback.
   */
  public boolean connect(String targetDeviceAddress, boolean autoConnect) {

    logger.debug("request connect: " + targetDeviceAddress + ", auto connect: " + autoConnect);

    // A null address or a failed initialization returns false without changing any state.
    if (targetDeviceAddress == null || !ensureInitialized(true)) {

      logger.debug("connect - BluetoothAdapter not initialized or address is null");
      return false;
    }
    else {

      // For the same address when already connected and ready, CONNECTED is broadcast again and
      // true is returned, so a caller waiting for that event still receives it.
      if (connectionState == BluetoothAdapter.STATE_CONNECTED && isScioReady() && targetDeviceAddress.equals(deviceAddress)) {

        logger.debug("connect - already connected");
        broadcastAction("com.jalvotec.android.scioconnection.ACTION_GATT_CONNECTED");
        return true;
      }

      // A request made while connecting returns true even for a different address; the pending
      // attempt goes on unchanged.
      if (connectionState == BluetoothAdapter.STATE_CONNECTING) {

        logger.debug("connect - state connecting...");

        return true;
      }
    }

    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(targetDeviceAddress);

    if (device == null) {

      logger.debug("Device not found.  Unable to connect.");
      return false;
    }

    // Any ongoing discovery is cancelled before connecting; its return value is only logged.
    boolean cancelled = bluetoothAdapter.cancelDiscovery();
    logger.debug("cancel discovery returned: " + cancelled);

    // request gatt connect
    try {

      logger.debug("request to connect to bluetooth gatt");
      // The BluetoothGatt returned here is kept only for the connecting timeout below. The callback
      // supplies it in onServicesDiscovered.
      final BluetoothGatt gatt = device.connectGatt(getApplicationContext(), autoConnect, gattCallback);
      deviceAddress = targetDeviceAddress;
      connectionState = BluetoothProfile.STATE_CONNECTING;
      // Clears any earlier timeout, so only the latest attempt can be reset by one.
      timeoutHandler.removeCallbacksAndMessages(null);

      // With autoConnect true no timeout is set, and the attempt stays in STATE_CONNECTING until
      // the callback reports.
      if (!autoConnect) {

        // wait 5 seconds for connection and reset state if not connected
        timeoutHandler.postDelayed(new Runnable() {
          @Override
          public void run() {

            logger.debug("too much time passed. auto connect is false. so resetting connection state to disconnected.");
            // The timeout closes the pending gatt and resets connectionState. It broadcasts
            // nothing.
            if (gatt != null) gatt.close();
            connectionState = BluetoothAdapter.STATE_DISCONNECTED;
          }
        }, 5000);
      }

      return true;
    }
    catch (Exception e) {

      // reset connection state
      connectionState = BluetoothProfile.STATE_DISCONNECTED;
      timeoutHandler.removeCallbacksAndMessages(null);

      // On DeadObjectException the method returns false. Any other exception is rethrown wrapped
      // in a RuntimeException, after connectionState and the timeout have been reset.
      if (e instanceof DeadObjectException) {

        logger.debug("dead object exception for no reason", e);
        return false;
      }
      else {

        throw new RuntimeException(e);
      }
    }
  }


  // CLOSE GATT CONNECTION
  // ---------------------------------------------------------------------------
  private void closeGatt() {

    // reset values
    connected = false;
    scioServiceFound = false;

    // if connection
    if (bluetoothGatt == null) {

      logger.debug("close gatt connection - mBluetoothGatt is null");
      return;
    }

    logger.debug("close gatt connection");

    // Notifications are switched off while bluetoothGatt is still set, since
    // setCharacteristicNotification returns false once the field is null.
    setReportNotification(false);
    setStatusNotification(false);

    // disconnect and close are guarded separately, so a failure in one does not skip the other or
    // the state reset after them.
    try {
      bluetoothGatt.disconnect();
    }
    catch (Exception ignored) {
    }

    try {
      bluetoothGatt.close();
    }
    catch (Exception ignored) {
    }

    // With the field null, later writes and notification calls return false until a new discovery
    // stores a gatt.
    bluetoothGatt = null;

    connectionState = BluetoothProfile.STATE_DISCONNECTED;
    timeoutHandler.removeCallbacksAndMessages(null);
  }


  // WRITE CHARACTERISTIC************************************************************************
  // ---------------------------------------------------------------------------
  public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

    // Returns false without an initialized adapter or a discovered gatt. Otherwise it returns
    // whether the platform accepted the write; the device's result arrives later in
    // onCharacteristicWrite.
    if (!ensureInitialized(true) || bluetoothGatt == null) {

      logger.debug("write characteristics - BluetoothAdapter not initialized or gatt is null");
      return false;
    }

    logger.debug("write characteristics");
    return bluetoothGatt.writeCharacteristic(characteristic);
  }

  // SETUP BLUETOOTH LOW ENERGY NOTIFICATIONS
  // ---------------------------------------------------------------------------

  /**
   * Enables or disables notification on a give characteristic.
   *
   * @param characteristic Characteristic to act on.
   * @param enabled        If true, enable notification.  False otherwise.
   */
  public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {

    if (!ensureInitialized(true) || bluetoothGatt == null) {

      logger.debug("set characteristic notification - BluetoothAdapter not initialized or gatt is null");
      return false;
    }

    // Changes only the local notification setting on this gatt; no descriptor is written to the
    // device here.
    return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
  }

  // GET SCIO SERVICE************************************************************************
  // ---------------------------------------------------------------------------
  public BluetoothGattService getScioService() {

    // if cached
    if (scioService != null) {

      // Once set, scioService is returned without consulting the current gatt; closeGatt leaves
      // this cache in place.
      logger.debug("return cached scio service");
      return scioService;
    }

    // re-read gatt
    scioService = findService(SCIO_SERVICE_UUID);

    // if not found
    if (scioService == null) {

      // Keeps scioServiceFound in line with this lookup, because isScioReady reads that flag.
      scioServiceFound = false;

      logger.debug("scio service is null");
    }
    else {

      scioServiceFound = true;

      logger.debug("scio service found");
    }

    return scioService;
  }


  // GET SERVICE
  // ---------------------------------------------------------------------------
  private BluetoothGattService findService(String serviceUuid) {

    if (bluetoothGatt == null) {

      logger.debug("getservice bluetooth gatt is null");
      return null;
    }

    // attempt to read service directly
    UUID uuid = UUID.fromString(serviceUuid);
    // Direct lookup by UUID object first; the list scan below compares UUID objects too, so letter
    // case in the constant makes no difference here.
    BluetoothGattService service = bluetoothGatt.getService(uuid);

    // if failed, cycle through list
    if (service == null) {

      logger.debug("failed to get service by uuid - will try by list");

      List<BluetoothGattService> services = bluetoothGatt.getServices();

      // if no services
      if (services.size() == 0) {

        logger.debug("get services - 0 services returned");
        return null;
      }
      else {

        // cycle through list of services
        for (BluetoothGattService s : services) {

          logger.debug(" found service: " + s.getUuid());

          if (s.getUuid().equals(uuid)) {

            logger.debug("service found by list");
            return s;
          }
        }

        logger.debug("service has not been found by list");
        return null;
      }
    }
    else {

      logger.debug("service by uuid found");
      return service;
    }
  }


  // CONTROL CHARACTERISTIC
  // ---------------------------------------------------------------------------
  private BluetoothGattCharacteristic getControlCharacteristic() {

    // Tries a direct lookup, then one scan of the service's characteristics, then up to 10 more
    // direct lookups spaced retryDelayMs apart. It returns the first non-null result, or null
    // after all attempts fail.
    BluetoothGattCharacteristic characteristic = getControlCharacteristicByUuid();

    if (characteristic != null) {

      logger.debug("success on get control characteristics by uuid");
      return characteristic;
    }

    // scan
    characteristic = scanControlCharacteristic();

    int tryNumber = 0;

    // while not found
    while (characteristic == null && tryNumber < 10) {

      logger.debug("getControlCharacteristic, retry number: " + tryNumber);
      sleepMs(retryDelayMs);
      characteristic = getControlCharacteristicByUuid();
      tryNumber++;
    }

    boolean success = characteristic != null;
    logger.debug("getControlCharacteristic success?: " + success);

    return characteristic;
  }


  // SCAN CONTROL CHARACTERISTICS
  // ---------------------------------------------------------------------------
  private BluetoothGattCharacteristic scanControlCharacteristic() {

    // get service
    BluetoothGattService scioService = getScioService();

    // if null
    if (scioService == null) {
      return null;
    }

    List<BluetoothGattCharacteristic> characteristics = scioService.getCharacteristics();

    if (characteristics.size() == 0) {

      logger.debug("scan characteristics: no characteristics ");
    }

    // cycle through list of characteristics
    for (BluetoothGattCharacteristic c : characteristics) {

      String uuid = c.getUuid().toString();

      logger.debug("scan characteristics: " + uuid);

      // if control characteristic
      if (CONTROL_CHARACTERISTIC_UUID.equals(uuid)) {

        logger.debug("found control characteristics");
        return c;
      }
    }

    return null;
  }


  // CONTROL CHARACTERISTIC BY UUID
  // ---------------------------------------------------------------------------
  private BluetoothGattCharacteristic getControlCharacteristicByUuid() {

    // get service
    BluetoothGattService scioService = getScioService();

    // if null
    if (scioService == null) {
      return null;
    }

    // get characteristic
    return scioService.getCharacteristic(UUID.fromString(CONTROL_CHARACTERISTIC_UUID));
  }


  // SET REPORT NOTIFICATION
  // ---------------------------------------------------------------------------
  private void setReportNotification(boolean enabled) {

    setNotification(RECEIVE_CHARACTERISTIC_UUID, enabled);
  }


  // SET NOTIFICATION
  // ---------------------------------------------------------------------------
  private boolean setNotification(String characteristicString, boolean enabled) {

    // Returns false when the service or the characteristic is missing. When both exist it returns
    // true, whatever setCharacteristicNotification reports.
    boolean success = true;

    // get service
    BluetoothGattService gattService = getScioService();

    // if null
    if (gattService == null) {

      success = false;
      logger.debug("connect to notification on " + characteristicString + " service is null");
    }

    // get report characteristic
    BluetoothGattCharacteristic gattCharacteristic = null;

    if (success) {

      gattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristicString));

      // if null
      if (gattCharacteristic == null) {

        logger.debug("connect to notification on " + characteristicString + " characteristic is null");
        success = false;
      }
    }

    // if failed
    if (!success) {

      logger.debug("failed to connect to notification on " + characteristicString + ", request " + (enabled ? "Connect" : "Disconnect"));
      return false;
    }

    logger.debug("connect to notification on " + characteristicString + " succeed, request " + (enabled ? "Connect" : "Disconnect"));
    setCharacteristicNotification(gattCharacteristic, enabled);
    return true;
  }


  // RESET RESPONSE PARSER
  // ---------------------------------------------------------------------------
  private void resetResponseParser(ResponseHandler handler) {

    logger.debug("reset response parser");
    // A new assembler per command drops any partial bytes from the previous response and ties the
    // incoming data to this handler.
    responseParser = new PacketAssembler();

    responseParser.setHandler(handler);
  }


  // GET CONNECTION STATE
  // ---------------------------------------------------------------------------
  public boolean isConnected() {
    return connected;
  }


  // IS SCIO READY?
  // ---------------------------------------------------------------------------
  public boolean isScioReady() {

    // Ready means both connected and the service located. closeGatt clears both flags; a
    // disconnect callback clears connected and, on its paths, scioServiceFound.
    return connected && scioServiceFound;
  }


  // UPDATE LAST COMMAND TIME
  // ---------------------------------------------------------------------------
  private void updateLastCommandTime() {

    lastCommandTime = System.currentTimeMillis();
  }


  // SET STATUS NOTIFICATION
  // ---------------------------------------------------------------------------
  public boolean setStatusNotification(boolean enabled) {

    // Disable is always sent first, so enabling toggles the notification off and then on. For
    // false, the disable result is ignored and true is returned.
    setNotification(STATUS_NOTIFICATION_UUID, false);

    // if enabled is false, no need to really setup the status notification
    if (!enabled) {
      return true;
    }

    return setNotification(STATUS_NOTIFICATION_UUID, true);
  }


  // PERFORM COMMAND
  // ---------------------------------------------------------------------------
  public boolean performCommand(final byte commandId, final ResponseHandler handler) {

    // Calls from any other thread throw before anything is queued; the sleeps and writes below
    // therefore block the main thread.
    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

      throw new RuntimeException("performCommand must be called by main (ui) thread");
    }

    if (deviceInfo == null) {

      logger.debug("device info is null - will switch to default ");

      deviceInfo = DeviceInfo.DEFAULT;
    }

    // The expected count for this id comes from deviceInfo. It is stored on the handler together
    // with the id, and the loop below reads the id back from there.
    int numberOfCommands = deviceInfo.commandCountFor(commandId);

    handler.setExpectedCount(numberOfCommands);
    handler.setSentCommand(commandId);

    logger.debug("request perform command, commandId: " + commandId + ", number of commands: " + numberOfCommands);

    synchronized (SCiOBLeService.class) {

      // push adds at the head of the list, and poll below also takes from the head.
      commandQueue.push(handler);

      // if there are some commands still being executed, the queue would have a size bigger 1
      if (commandQueue.size() > 1) {

        logger.debug("command " + commandId + " pushed to queue");

        // another command is in progress; leave this one in the queue
        return false;
      }
    }

    // process queued commands
    while (!commandQueue.isEmpty()) {

      // we take out a handler the client supplied
      ResponseHandler currentHandler = commandQueue.poll();
      // The id is read back from the polled handler, which need not be the one passed into this
      // call.
      byte currentCommandId = currentHandler.getSentCommand();

      logger.debug("perform command gained lock, commandId: " + currentCommandId);

      // keep a minimum interval between commands
      if (System.currentTimeMillis() - lastCommandTime < commandIntervalMs) {

        logger.debug("perform command blocked for " + commandIntervalMs + "ms, commandId: " + currentCommandId);
        sleepMs(commandIntervalMs);
      }

      // update last command time
      updateLastCommandTime();

      // Report notifications are switched off and on before each command, and a fresh assembler is
      // bound to this handler before the write, so no response byte can reach the previous one.
      setReportNotification(false);
      setReportNotification(true);
      resetResponseParser(currentHandler);

      // build command
      CommandBuilder commandBuilder = new CommandBuilder();

      // The requested id goes in as the sub-command, and the handler's status value is used as the
      // command id.
      CommandData cmd = commandBuilder
      .setSubCommand(currentCommandId)
      .setPayload(currentHandler.getRequestData())
      .setCommandId(currentHandler.getStatus())
      .build();

      logger.debug("tx: " + cmd);

      BluetoothGattCharacteristic controlCharacteristic = getControlCharacteristic();

      if (controlCharacteristic == null) {

        // If no control characteristic is found, the method returns false and leaves any remaining
        // handlers in the queue.
        return false;
      }

      controlCharacteristic.setValue(cmd.getData());

      // start the response timeout only when a response is expected
      if (currentHandler.isResponseExpected()) {

        // The 15 second response timeout runs on the assembler and is unrelated to the connect
        // timeout.
        responseParser.startTimeout(15000L);
      }

      // The default write type asks the device for a write response; it arrives in
      // onCharacteristicWrite and is forwarded to the assembler.
      controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

      // The boolean result of the write is not checked; once the queue is empty, the method
      // returns true.
      writeCharacteristic(controlCharacteristic);
    }

    return true;
  }

  // ---------------------------------------------------------------------------
  public boolean setReadyForWhiteReference(ResponseHandler responseHandler) {
    // Each wrapper below passes a fixed command id to performCommand. The response count for that
    // id comes from deviceInfo, and the boolean result is performCommand's.
    return performCommand((byte) 0x0E, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean clearReadyForWhiteReference(ResponseHandler responseHandler) {
    return performCommand((byte) 0x11, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean readDspInfo(ResponseHandler responseHandler) {
    return performCommand((byte) 0x01, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean readSpectrum(ResponseHandler responseHandler) {
    return performCommand((byte) 0x02, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean readBattery(ResponseHandler responseHandler) {
    return performCommand((byte) 0x05, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean readTemperature(ResponseHandler responseHandler) {
    return performCommand((byte) 0x04, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean readBleInfo(ResponseHandler responseHandler) {
    return performCommand((byte) 0x84, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean sendCommand131(ResponseHandler responseHandler) {
    return performCommand((byte) 0x83, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean clearUserDeviceName(ResponseHandler responseHandler) {

    try {
      // The payload is nine zero bytes; it replaces any request data already on the handler.
      responseHandler.setRequestData(new byte[9]);
      return performCommand((byte) 0x0B, responseHandler);
    }
    catch (Exception e) {
      logger.debug("failed to perform write user device name command", e);
      throw new RuntimeException(e);
    }
  }


  // WRITE PARAMETER
  // ---------------------------------------------------------------------------
  public boolean writeIntParameter(int value, ResponseHandler responseHandler) {

    // Only the low 16 bits are sent, after two zero bytes and low byte first. For example, 300
    // gives lsb 0x2C and msb 0x01, while 70000 is sent as 0x1170.
    byte lsb = (byte) (value >>> 0);
    byte msb = (byte) (value >>> 8);

    responseHandler.setRequestData(new byte[]{0x00, 0x00, lsb, msb});

    return performCommand((byte) 0x9A, responseHandler);
  }

  // ---------------------------------------------------------------------------
  public boolean sendCommand155(ResponseHandler responseHandler) {
    return performCommand((byte) 0x9B, responseHandler);

  }


  // WRITE USER DEVICE NAME
  // ---------------------------------------------------------------------------
  public boolean writeUserDeviceName(String deviceName, ResponseHandler responseHandler) {

    try {

      // Characters outside ASCII become the charset's replacement byte. Names longer than 16 bytes
      // are cut to 16, and shorter ones are sent at their own length.
      byte[] bytes = deviceName.getBytes("US-ASCII");

      if (bytes.length > 16) {
        bytes = Arrays.copyOf(bytes, 16);
      }

      responseHandler.setRequestData(bytes);

      return performCommand((byte) 0x91, responseHandler);
    }
    catch (Exception e) {

      logger.debug("failed to perform write user device name command", e);
      throw new RuntimeException(e);
    }
  }


  // SLEEP MS
  // ---------------------------------------------------------------------------
  private void sleepMs(long timeout) {

    logger.debug("thread sleep for " + timeout + "ms");

    try {
      // Blocks the calling thread; when called from performCommand, that is the main thread.
      Thread.sleep(timeout);
    }
    catch (Exception e) {
      logger.debug("thread sleep exception", e);
    }
  }


  // BROADCAST ACTION
  // ---------------------------------------------------------------------------
  private void broadcastAction(final String intentAction) {

    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

    broadcastManager.sendBroadcast(new Intent(intentAction));
  }


  // BROADCAST CHARACTERISTIC
  // ---------------------------------------------------------------------------
  private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) {

    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    final Intent intent = new Intent(action);

    // Writes the data as text and formatted in HEX.
    final byte[] data = characteristic.getValue();
    if (data != null && data.length > 0) {
      // Each byte becomes two uppercase hex digits and a space, so bytes 0x0A and 0xFF give "0A FF
      // ".
      final StringBuilder stringBuilder = new StringBuilder(data.length);
      for (byte byteChar : data) {
        stringBuilder.append(String.format("%02X ", byteChar));
      }

      // The extra holds the bytes decoded with the platform default charset, then a newline, then
      // the hex text.
      intent.putExtra("com.jalvotec.android.scioconnection.EXTRA_DATA", new String(data) + "\n" + stringBuilder.toString());
      intent.putExtra("com.jalvotec.android.scioconnection.EXTRA_UUID", characteristic.getUuid().toString());
    }

    // The raw array is attached even when it is null or empty, while the text and UUID extras are
    // added only for non-empty data.
    intent.putExtra("scio.data.bytes", data);

    broadcastManager.sendBroadcast(intent);
  }


  // SET DEVICE INFO
  // ---------------------------------------------------------------------------
  public void setDeviceInfo(DeviceInfo deviceInfo) {

    // Null restores DEFAULT, so performCommand still has counts to look up.
    if (deviceInfo == null) {

      logger.debug("set new device info to default device info");
      this.deviceInfo = DeviceInfo.DEFAULT;
    }
    else {

      logger.debug("set new device info: " + deviceInfo);
      this.deviceInfo = deviceInfo;
    }
  }

}
