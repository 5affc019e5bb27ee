package com.jalvotec.android;

import java.util.LinkedList;

@SuppressWarnings ("unused")
public abstract class InfoResponseHandler extends ResponseHandler {

  private static final TaggedLogger LOG = TaggedLogger.create(InfoResponseHandler.class);


  // On failure nothing is called. Any exception from a short packet or from onInfoReceived is
  // logged and swallowed, so onInfoReceived is skipped or cut short.
  @Override
  public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands) {
    if (!success) {
      return;
    }

    try {

      CommandPacket packet = responseCommands.get(0);

      String bleId = packet.toHexRange(0x00, 8);
      int firmwareVersion = packet.readShortAt(0x08);
      // Name is 16 bytes at 0x32 and the I2S tag 64 bytes at 0x42, both cut at the first zero
      // byte, so a field whose first byte is zero reads as empty.
      String name = packet.readString(0x32, 16);
      String i2sTag = packet.readString(0x42, 64);

      // Trims the spaces around the text, which readString already cut at its first zero.
      i2sTag = i2sTag != null ? i2sTag.replaceAll("\0", "").trim() : null;

      onInfoReceived(bleId, firmwareVersion, name, i2sTag);

    } catch (Exception e) {
      LOG.error("info response could not be handled", e);
    }

  }

  public abstract void onInfoReceived(String bleId, int firmwareVersion, String name, String i2sTag);

}
