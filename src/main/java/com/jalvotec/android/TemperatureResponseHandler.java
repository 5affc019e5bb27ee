/*
 * Turns the first response packet into three temperatures for onTemperature, or reports false with
 * null on failure. It reads unsigned 32-bit values at offsets 0, 4 and 8. The first is offset and
 * scaled, and the other two are divided by 100 with integer truncation.
 */
package com.jalvotec.android;

import java.util.LinkedList;

@SuppressWarnings ("unused")
public abstract class TemperatureResponseHandler extends ResponseHandler {

  private static final TaggedLogger LOG = TaggedLogger.create(TemperatureResponseHandler.class);

  @Override
  public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands) {
    if (!success) {
      onTemperature(success, null);
      return;
    }

    CommandPacket packet = responseCommands.get(0);

    long aptinaTemperatureBeforeCalibration = packet.readUnsignedIntAt(0x00);
    long chipTemperatureBeforeCalibration = packet.readUnsignedIntAt(0x04);
    long objectTemperatureBeforeCalibration = packet.readUnsignedIntAt(8);

    // The inner cast truncates raw minus 375.22 before dividing by 1.4092, and the outer cast
    // truncates again; e.g. raw 2000 gives 1624, then 1152.
    long aptinaTemperature = (long) ((long) (aptinaTemperatureBeforeCalibration - 375.22) / 1.4092f);

    // Integer division drops the fraction, so 2567 gives 25, not 25.67.
    long chipTemperature = chipTemperatureBeforeCalibration / 100;

    long objectTemperature = objectTemperatureBeforeCalibration / 100;

    LOG.debug("temp: responseCommands: " + responseCommands.toString());


    LOG.debug("temp: aptinaTemperature: " + aptinaTemperature + ", chipTemperature: " + chipTemperature + ", objectTemperature: " + objectTemperature);

    onTemperature(success, new TemperatureReading(aptinaTemperature, chipTemperature, objectTemperature));
  }

  // Stores floats, but the handler passes whole numbers, so the fractions are always zero.
  public static class TemperatureReading {

    private float aptinaTemperature;
    private float chipTemperature;
    private float objectTemperature;

    public TemperatureReading(float aptinaTemperature, float chipTemperature, float objectTemperature) {
      this.aptinaTemperature = aptinaTemperature;
      this.chipTemperature = chipTemperature;
      this.objectTemperature = objectTemperature;
    }

    public float getAptinaTemperature() {
      return aptinaTemperature;
    }

    public float getChipTemperature() {
      return chipTemperature;
    }

    public float getObjectTemperature() {
      return objectTemperature;
    }

  }

  public abstract void onTemperature(boolean acquired, TemperatureReading temperatureReading);

}
