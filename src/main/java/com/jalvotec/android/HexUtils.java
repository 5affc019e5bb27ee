/*
 * Formats bytes as 0x-prefixed uppercase hex pairs separated by spaces; null or empty input gives
 * null, not an empty string.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public class HexUtils {

  public static String toHexString(byte[] data) {
    if (data == null || data.length <= 0)
      return null;

    StringBuilder builder = new StringBuilder(data.length);
    for (byte b : data) {
      builder.append(String.format("0x%02X ", b));
    }

    return builder.toString();
  }

}
