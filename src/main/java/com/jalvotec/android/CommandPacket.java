/*
 * Holds a received command byte and its reassembled data, and reads fields from the data at given
 * offsets: single bytes, little-endian 16- and 32-bit numbers, zero-terminated strings, and hex or
 * Base64 text.
 */
package com.jalvotec.android;

import android.util.Base64;

import java.util.Arrays;

@SuppressWarnings ("unused")
public class CommandPacket {


  private byte command;
  private byte[] data;

  public CommandPacket() {

  }

  public void setCommand(byte command) {
    this.command = command;
  }

  public byte byteAt(int position) {
    return data[position];
  }

  public int readShortAt(int position) {
    byte b1 = byteAt(position);
    byte b2 = byteAt(position + 1);

    // The low byte is masked but the high byte stays signed, so the result spans -32768..32767;
    // e.g. 0x34, 0x92 gives -28108.
    return (b1 & 0xFF) | (b2 << 8);
  }

  // Each byte is masked to 0..255 before shifting into a long, so FF FF FF FF gives 4294967295.
  // copyOfRange pads with zeros past the end of data.
  public long readUnsignedIntAt(int position) {

    byte[] bytes = Arrays.copyOfRange(data, position, position + 4);

    return (bytes[0] & 0xFFL) +
      ((bytes[1] & 0xFFL) << 8) +
      ((bytes[2] & 0xFFL) << 16) +
      ((bytes[3] & 0xFFL) << 24); // unsigned
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  // DEFAULT flags wrap long output across lines and end it with a newline.
  public String toBase64() {
    return Base64.encodeToString(data, Base64.DEFAULT);
  }

  // Cuts at the first zero byte; a zero at index 0 gives an empty string. Decodes with the
  // platform default charset.
  public String readString(int position, int length) {

    byte[] bytes = Arrays.copyOfRange(data, position, position + length);

    int nullIndex = -1;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 0) {
        nullIndex = i;
        break;
      }
    }

    if (nullIndex >= 0)
      bytes = Arrays.copyOfRange(bytes, 0, nullIndex);

    return new String(bytes);
  }

  // Two uppercase hex digits plus a space per byte, leaving a trailing space.
  public String toHexString() {

    StringBuilder builder = new StringBuilder(data.length);
    for (byte b : data) {
      builder.append(String.format("%02X ", b));
    }

    return builder.toString();

  }

  // No separators, e.g. 0A 1B gives 0A1B; a range past the end of data throws.
  public String toHexRange(int start, int length) {
    StringBuilder builder = new StringBuilder(data.length);
    for (int i = start; i < start + length; i++) {
      byte b = data[i];
      builder.append(String.format("%02X", b));
    }

    return builder.toString();
  }

  @Override
  public String toString() {
    return "command: " + String.format("%02X", command) + ", data: " + toHexString();
  }

}
