/*
 * Tests two parts of the device layer on Robolectric. PacketAssembler rebuilds a command from the
 * packets, none over 20 bytes, that CommandBuilder produces, and hands it to a ResponseHandler.
 * DevicePrefs keeps per-device values under keys prefixed with the Aptina id, and when constructed
 * it moves an unprefixed key such as NumberOfScans under that prefix. Each framing case builds
 * packets with packet() and feeds them to a fresh assembler from assembler(); a broken sequence
 * must raise ProtocolException.
 */
package com.jalvotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FramingAndPrefsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Keeps the command list from the last onResponse call, so a test can read the rebuilt command
   * after it has fed the packets.
   */
  private static class Collector extends ResponseHandler {
    LinkedList<CommandPacket> received;

    @Override
    public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands) {
      received = responseCommands;
    }
  }

  /**
   * The tests pass the packet index as the command id, and getData() then yields that one packet
   * of the framed command. Its first byte is the index plus one, so index 2 gives 3.
   */
  private static byte[] packet(byte command, int number, byte[] payload) {
    return new CommandBuilder().setSubCommand(command).setPayload(payload).setCommandId((byte) number).build().getData();
  }

  private static PacketAssembler assembler(Collector collector) {
    // This is set before any packet arrives, and the first test then reads exactly one command
    // from received.
    collector.setExpectedCount(1);
    PacketAssembler assembler = new PacketAssembler();
    assembler.setHandler(collector);
    return assembler;
  }

  @Test
  public void commandSpreadOverPacketsComesBackWhole() {
    byte[] payload = new byte[40];
    for (int i = 0; i < payload.length; i++) {
      payload[i] = (byte) (i * 7);
    }
    Collector collector = new Collector();
    PacketAssembler assembler = assembler(collector);

    // The 40 payload bytes take three packets, fed in the order 0, 1, 2.
    for (int number = 0; number < 3; number++) {
      byte[] bytes = packet((byte) 0x02, number, payload);
      assertEquals(number + 1, bytes[0]);
      assertFalse(bytes.length > 20);
      assembler.receive(bytes);
    }

    CommandPacket whole = collector.received.get(0);
    // toString() starts with the sub-command in two hex digits. The rebuilt bytes match the
    // payload once the 0x markers that HexUtils adds are dropped.
    assertEquals("command: 02", whole.toString().substring(0, 11));
    assertEquals(HexUtils.toHexString(payload).replace("0x", ""), whole.toHexString());
  }

  @Test
  public void framingFaultsThrowProtocolException() {
    byte[] payload = new byte[30];
    byte[] first = packet((byte) 0x04, 0, payload);
    byte[] third = packet((byte) 0x04, 2, payload);
    byte[] noMarker = first.clone();
    noMarker[1] = 0x00;

    // Each of these must be refused: a third packet with nothing before it, a first packet with
    // byte 1 cleared, a gap where the second packet belongs, and 21 zero bytes, one more than a
    // packet holds.
    byte[][][] cases = {
      {third},
      {noMarker},
      {first, third},
      {new byte[21]},
    };
    for (byte[][] sequence : cases) {
      // A fresh assembler for each case, so state left by one sequence cannot hide a fault in the
      // next.
      PacketAssembler assembler = assembler(new Collector());
      try {
        for (byte[] bytes : sequence) {
          assembler.receive(bytes);
        }
        fail("accepted a broken sequence of " + sequence.length);
      } catch (ProtocolException expected) {
      }
    }
  }

  @Test
  public void devicePrefsPrefixKeysByAptinaIdAndMigratorMovesOldKeys() {
    SharedPreferences raw = context.getSharedPreferences("ScioDevicePrefs", Context.MODE_PRIVATE);
    // The old layout has NumberOfScans and ScioI2S without a prefix, and CalibrationScans already
    // under the prefix for A1.
    raw.edit().putString("ScioAptinaId", "A1").putInt("NumberOfScans", 4).putString("ScioI2S", "tag")
      .putInt("***.A1.CalibrationScans", 9).commit();

    // Construction migrates the store to version 2. NumberOfScans moves under the A1 prefix and
    // the bare key is removed. ScioI2S stays readable, and the prefixed CalibrationScans becomes
    // the scan limit.
    DevicePrefs prefs = new DevicePrefs(context);

    assertEquals(2, prefs.getPrefsVersion());
    assertEquals(4, raw.getInt("***.A1.NumberOfScans", 0));
    assertFalse(raw.contains("NumberOfScans"));
    assertEquals("tag", prefs.getI2S());
    assertEquals(9, prefs.getCalibration().getScanDiff());

    prefs.incrementNumberOfScans();
    assertEquals(5, prefs.getNumberOfScans());
    // Switching the Aptina id switches every per-device value. B2 has no stored count, so it reads
    // 0, and the battery time is written only under the B2 prefix.
    prefs.setAptinaId("B2");
    assertEquals(0, prefs.getNumberOfScans());
    prefs.setLastBatteryRead(77L);
    assertEquals(77L, raw.getLong("***.B2.last.battery.read", 0));
    assertNull(raw.getString("last.battery.read", null));
  }
}
