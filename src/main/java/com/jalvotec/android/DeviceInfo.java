/*
 * Records a device address and firmware version and derives how many response packets a command
 * type yields. Type 0x02 takes three packets, or two once a version below 0x88 has been set, and
 * every other type takes one.
 */
package com.jalvotec.android;

public class DeviceInfo {

  /**
   * Shared instance with no address; it keeps three packets per 0x02 command until a version is
   * set.
   */
  public static final DeviceInfo DEFAULT = new DeviceInfo(null);

  private String address;
  private int firmwareVersion = 0x0000;

  private int commandsPerSpectrum = 3;

  public DeviceInfo(String address) {
    this.address = address;
  }

  public DeviceInfo setFirmwareVersion(int version) {
    // The value is stored before the check, so passing zero overwrites any earlier version and
    // then throws.
    this.firmwareVersion = version;
    if (firmwareVersion == 0x0000)
      throw new RuntimeException("firmware version not set, need firmware version for this operation");

    if (version < 0x88) {
      commandsPerSpectrum = 2;
    }

    return this;
  }


  public int commandCountFor(byte commandType) {
    if (commandType == (byte) 0x02) {
      return commandsPerSpectrum;
    }

    return 1;
  }


  @Override
  public String toString() {
    return "DeviceInfo{" +
      "address='" + address + '\'' +
      ", version=" + firmwareVersion +
      ", numberOfCommandsPerSpectrum=" + commandsPerSpectrum +
      '}';
  }
}
