package com.jalvotec.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalvotec.android.scioconnection.services.SCiOBLeService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the SCiO spectrometer, a Bluetooth LE device that these machines lack. It plays the
 * device on Robolectric's Bluetooth shadows: the BluetoothDevice the adapter hands out for its
 * address offers the GATT service 3490 (3491 receive, 3492 control, 3493 status), reports the
 * link after connectGatt has returned, reads each command written to 3492 (number, 0xBA, command,
 * 16-bit little-endian length, data) and answers on 3491 in the device's framing, from its own
 * state. It is not the device's firmware: it answers the commands the library sends, no more.
 */
public class SpectrometerStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

  private static final String BASE = "-0000-1000-8000-00805f9b34fb";
  private static final UUID SERVICE = UUID.fromString("00003490" + BASE);
  private static final UUID RECEIVE = UUID.fromString("00003491" + BASE);
  private static final UUID CONTROL = UUID.fromString("00003492" + BASE);
  private static final UUID STATUS = UUID.fromString("00003493" + BASE);

  public final String address;
  public final byte[] bleId = {0x0B, 0x1E, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};
  public final byte[] dspId = {0x0D, 0x59, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02};
  public final byte[] aptinaId = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
  public int firmwareVersion = 0x95;
  public String i2sTag = "I2S-STANDIN";
  public String name = "SCiO";
  /** Raw sensor words: about 30 degrees on the Aptina sensor, 30 on the chip, 25 on the object. */
  public long aptinaTemperatureRaw = 418, chipTemperatureRaw = 3050, objectTemperatureRaw = 2500;
  public int batteryLevel = 80, batteryScale = 100, batteryState = 1, batteryVoltage = 3900, batteryTemperature = 31250;
  /** The command byte of every command received, in order. */
  public final List<Byte> commands = new ArrayList<>();

  private final Handler main = new Handler(Looper.getMainLooper());
  private int scans;
  private BluetoothGatt gatt;
  private BluetoothGattCallback library;
  private BluetoothGattCharacteristic receive;
  private BluetoothGattCharacteristic status;

  public SpectrometerStandIn(String address) {
    this.address = address;
    shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this);
  }

  /**
   * The Android host's part that Robolectric leaves to its caller: the Bluetooth permissions a user
   * grants, and the SCiOBLeService that bindService hands to the library.
   */
  public static SCiOBLeService hostService(Application application) {
    shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    SCiOBLeService service = Robolectric.setupService(SCiOBLeService.class);
    shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, SCiOBLeService.class),
      service.onBind(new Intent(application, SCiOBLeService.class)));
    return service;
  }

  @Override
  public void onNewGattConnection(BluetoothGatt newGatt) {
    gatt = newGatt;
    final ShadowBluetoothGatt shadow = shadowOf(gatt);
    library = shadow.getGattCallback();

    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    receive = new BluetoothGattCharacteristic(RECEIVE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
    status = new BluetoothGattCharacteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    service.addCharacteristic(receive);
    service.addCharacteristic(control);
    service.addCharacteristic(status);
    shadow.addDiscoverableService(service);

    // Sits between the shadow and the library's callback to see each write to the control point.
    shadow.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        library.onConnectionStateChange(g, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt g, int status) {
        library.onServicesDiscovered(g, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        library.onCharacteristicWrite(g, c, status);
        if (CONTROL.equals(c.getUuid())) {
          final byte[] command = c.getValue().clone();
          main.post(() -> answer(command));
        }
      }
    });

    main.post(() -> shadow.notifyConnection(address));
  }

  /** A press of the device's button: a notification on the status characteristic. */
  public void pressButton() {
    status.setValue(new byte[] {0x01});
    library.onCharacteristicChanged(gatt, status);
  }

  /** The device goes out of range: the link drops. */
  public void dropLink() {
    shadowOf(gatt).notifyDisconnection(address);
  }

  private void answer(byte[] command) {
    byte type = command[2];
    int length = (command[3] & 0xFF) | (command[4] & 0xFF) << 8;
    byte[] data = new byte[Math.min(length, command.length - 5)];
    System.arraycopy(command, 5, data, 0, data.length);
    commands.add(type);

    switch (type) {
      case (byte) 0x84:
        ByteBuffer info = buffer(0x42 + 64);
        info.put(bleId).putShort((short) firmwareVersion);
        info.position(0x32);
        info.put(name.getBytes());
        info.position(0x42);
        info.put(i2sTag.getBytes());
        send(type, info.array());
        break;
      case 0x01:
        ByteBuffer ids = buffer(0x1A);
        ids.put(dspId);
        ids.position(0x10);
        ids.put(aptinaId).putShort((short) firmwareVersion);
        send(type, ids.array());
        break;
      case 0x04:
        send(type, buffer(12).putInt((int) aptinaTemperatureRaw).putInt((int) chipTemperatureRaw).putInt((int) objectTemperatureRaw).array());
        break;
      case 0x02:
        scans++;
        byte[][] spectrum = new byte[3][64];
        for (int part = 0; part < 3; part++) {
          for (int i = 0; i < 64; i++) {
            spectrum[part][i] = (byte) (60 * part + i + 120 / scans);
          }
        }
        ByteBuffer.wrap(spectrum[1]).order(ByteOrder.LITTLE_ENDIAN).putInt(scans);
        // the device sends as many messages as the library expects for its firmware
        for (int part = 0; part < (firmwareVersion < 0x88 ? 2 : 3); part++) {
          send(type, spectrum[part]);
        }
        break;
      case 0x05:
        send(type, buffer(8).putShort((short) batteryLevel).put((byte) batteryScale).put((byte) batteryState)
          .putShort((short) batteryVoltage).putShort((short) batteryTemperature).array());
        break;
      case (byte) 0x91:
        name = new String(data);
        send(type, new byte[0]);
        break;
      case 0x0B:
        name = "";
        send(type, new byte[0]);
        break;
      default:
        // 0x0E, 0x11, 0x83, 0x9A and 0x9B are acknowledged
        send(type, new byte[0]);
    }
  }

  private static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** One framed message: packet 1 carries the header and 15 bytes, later packets 19 each. */
  private void send(byte type, byte[] data) {
    int offset = 0;
    int number = 1;
    do {
      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      packet.write(number);
      if (number == 1) {
        packet.write(0xBA);
        packet.write(type);
        packet.write(data.length & 0xFF);
        packet.write(data.length >> 8);
      }
      int chunk = Math.min(data.length - offset, number == 1 ? 15 : 19);
      packet.write(data, offset, chunk);
      offset += chunk;
      number++;

      receive.setValue(packet.toByteArray());
      library.onCharacteristicChanged(gatt, receive);
    } while (offset < data.length);
  }
}
