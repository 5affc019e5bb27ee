/*
 * Builds one outgoing packet of a multi-packet command. Callers set the packet index, sub-command
 * and full payload, and build() cuts out the slice that belongs to that packet. The first packet
 * carries a header and at most 15 payload bytes, and each later packet carries at most 19.
 */
package com.jalvotec.android;

import java.util.ArrayList;

@SuppressWarnings ("unused")
public class CommandBuilder {

  private byte commandId = (byte) 0x01;
  private byte subCommand;

  private byte[] payload;

  public CommandBuilder() {
  }

  // Stores id plus one, so callers pass a zero-based index: 0 builds the first packet and 1 the
  // second.
  public CommandBuilder setCommandId(byte id) {
    this.commandId = id;
    this.commandId++;
    return this;
  }

  public CommandBuilder setPayload(byte[] payload) {
    this.payload = payload;
    return this;
  }

  public CommandBuilder setSubCommand(byte subCommand) {
    this.subCommand = subCommand;
    return this;
  }

  public CommandData build() {

    ArrayList<Byte> bytes = new ArrayList<>();
    bytes.add(commandId);

    // the first packet carries a header and up to 15 payload bytes, later packets up to 19
    int chunkLength = 19;

    int offset = 0;

    if (commandId == 1) {
      chunkLength = 15;
      bytes.add((byte) 0xBA);
      bytes.add(subCommand);

      if (payload == null)
        chunkLength = 0;
      else if (payload.length < 15)
        chunkLength = payload.length;

      int payloadBytes = payload == null ? 0 : payload.length;
      // Length goes little-endian in two bytes, so only its low 16 bits are sent; e.g. 300 becomes
      // 0x2C 0x01.
      bytes.add((byte) (payloadBytes & 0xFF));
      bytes.add((byte) ((payloadBytes >> 8) & 0xFF));

    } else {

      // Packet n starts after the first 15 bytes and n-2 full 19-byte chunks; e.g. commandId 3
      // starts at offset 34. If the payload ends before offset, chunkLength goes negative and no
      // bytes are copied.
      offset = 15 + (commandId - 2) * 19;

      if (payload == null)
        chunkLength = 0;
      else if (offset + chunkLength > payload.length)
        chunkLength = payload.length - offset;

    }

    if (payload != null) {
      for (int i = offset; i < offset + chunkLength; i++)
        bytes.add(payload[i]);
    }

    byte[] data = new byte[bytes.size()];
    for (int i = 0; i < bytes.size(); i++)
      data[i] = bytes.get(i);

    return new CommandData(data);

  }


}
