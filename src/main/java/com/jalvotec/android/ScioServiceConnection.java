/*
 * Binds to the local BLE service, keeps a reference to it while bound, and relays connection
 * events to one optional GattEventListener. bind registers the broadcast receiver, then either
 * reconnects through an already bound service or starts and binds the service. onServiceConnected
 * pushes the DeviceInfo and, unless passive mode is on, reports readiness or initialises Bluetooth
 * and connects to the stored address. unbind unregisters the receiver, unbinds and drops the
 * service reference. The listener is called both from the receiver and from this class directly.
 */
package com.jalvotec.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalvotec.android.scioconnection.receiver.ScioGattUpdateReceiver;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;

public class ScioServiceConnection implements ServiceConnection {

  /**
   * Counts instances so each logger tag gets its own prefix; "0:ScioServiceConnection" is cut by
   * TaggedLogger to "0:ScioServiceConnect".
   */
  private static int instanceCount = 0;

  private TaggedLogger logger = TaggedLogger.create(instanceCount++ + ":ScioServiceConnection");

  private boolean passiveMode = false;

  /**
   * Passed to every service.connect call; disableAutoConnect affects only later connects.
   */
  private boolean autoConnect = true;

  private SCiOBLeService service;
  private String deviceAddress;

  private DeviceInfo deviceInfo;

  /**
   * Pushes the info to an already bound service at once; otherwise onServiceConnected passes it on
   * after binding.
   */
  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
    if (service != null)
      service.setDeviceInfo(deviceInfo);
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public ScioServiceConnection() {

  }

  public ScioServiceConnection(String deviceAddress) {
    this.deviceAddress = deviceAddress;
  }

  public void disableAutoConnect() {
    this.autoConnect = false;
  }

  public boolean isPassiveMode() {
    return passiveMode;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    logger.debug("connected to scio service");

    // The LocalBinder cast only works for a service in the same process; any other binder throws
    // ClassCastException.
    service = ((SCiOBLeService.LocalBinder) iBinder).getService();

    // Passes null through if setDeviceInfo was never called.
    service.setDeviceInfo(deviceInfo);

    if (isPassiveMode()) {
      logger.debug("on service connected - passive mode - will not connect");
      return;
    }

    // An already connected device skips initialisation and reports both connected and services
    // discovered immediately.
    if (service.isScioReady()) {
      logger.debug("on service connected - scio connected");

      if (listener != null) listener.onConnected();

      if (listener != null) listener.onServicesDiscovered();
      return;
    }

    // On failure the listener hears nothing; only an error is logged.
    if (!service.initialize()) {
      logger.error("on service connected - Unable to initialize Bluetooth");
      return;
    }

    // Automatically connects to the device upon successful start-up initialization.
    try {
      // Exceptions from connect become onConnectFailed, while a false return is ignored here.
      service.connect(deviceAddress, autoConnect);
    } catch (Exception ex) {
      if (listener != null) listener.onConnectFailed();
    }

  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    logger.debug("disconnected from scio service");
    // Clears the reference so the next bind starts and binds the service again.
    service = null;
  }


  public SCiOBLeService getService() {
    return service;
  }

  public boolean bind(Context context) {

    logger.debug("bind request, is passive mode: " + isPassiveMode());

    // Both constructors allow a null address; bind throws before registering anything.
    if (deviceAddress == null) {
      throw new RuntimeException("scio device address must be set!");
    }

    // Registered on every bind, including when an already bound service is reused.
    ScioGattUpdateReceiver.register(context, gattReceiver);

    if (service != null) {
      logger.debug("bind will not connect to service - service bounded");

      try {
        // Returns connect's result, not a bind result.
        return service.connect(deviceAddress, autoConnect);
      } catch (Exception ex) {
        if (listener != null) listener.onConnectFailed();
        return false;
      }
    }

    Intent gattServiceIntent = new Intent(context, SCiOBLeService.class);

    // Starting before binding keeps the service running after unbind until it is stopped.
    context.startService(gattServiceIntent);
    return context.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);

  }

  public void unbind(Context context) throws Exception {
    logger.debug("unbind request");
    ScioGattUpdateReceiver.unregister(context, gattReceiver);

    // unbindService throws IllegalArgumentException when this connection is not bound; the
    // receiver is already unregistered by then.
    context.unbindService(this);
    this.service = null;
  }

  /**
   * Events are forwarded to whatever listener is set when they fire, so setListener may come
   * before or after bind.
   */
  private ScioGattUpdateReceiver.GattEventListener listener;

  public void setListener(ScioGattUpdateReceiver.GattEventListener listener) {
    this.listener = listener;
  }

  // Forwards the receiver's GATT events to the current listener.
  private ScioGattUpdateReceiver gattReceiver = new ScioGattUpdateReceiver(new ScioGattUpdateReceiver.GattEventListener() {
    @Override
    public void onConnected() {
      if (listener != null) listener.onConnected();
    }

    @Override
    public void onConnectFailed() {
      if (listener != null) listener.onConnectFailed();
    }

    @Override
    public void onDisconnected() {
      if (listener != null) listener.onDisconnected();
    }

    @Override
    public void onServicesDiscovered() {
      if (listener != null) listener.onServicesDiscovered();
    }

    @Override
    public void onServicesDiscoveredFailed() {
      if (listener != null) listener.onServicesDiscoveredFailed();
    }

    @Override
    public void onDataAvailable() {
      logger.debug("on scio button pressed");

      if (listener != null) listener.onDataAvailable();
    }
  });

}
