/*
 * Wraps the raw bytes of one built command packet and prints them as hex.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public class CommandData {

  private byte[] data;

  public CommandData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  @Override
  public String toString() {
    return "[Command data: " + HexUtils.toHexString(data) + "]";
  }

}
