package com.jalvotec.android;

import java.util.LinkedList;

public abstract class ReversedStringResponseHandler extends ResponseHandler {
  public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands) {

    // On failure nothing is called and firmwareVersion keeps its previous value.
    if (!success) {
      return;
    }

    CommandPacket packet = responseCommands.get(0);

    String dspId = packet.toHexRange(0, 8);
    String swappedAptinaId = packet.toHexRange(0x10, 8);
    // firmwareVersion is set before the callback, so getFirmwareVersion inside onStringReceived
    // sees the new value.
    this.firmwareVersion = packet.readShortAt(0x18);

    StringBuilder aptinaId = new StringBuilder(swappedAptinaId.length());
    // Swaps each pair of bytes in the 16 hex characters: "AABBCCDD" becomes "BBAADDCC".
    for (int i = 0; i < swappedAptinaId.length(); i += 4) {

      aptinaId.append(swappedAptinaId.charAt(i + 2));
      aptinaId.append(swappedAptinaId.charAt(i + 3));

      aptinaId.append(swappedAptinaId.charAt(i));
      aptinaId.append(swappedAptinaId.charAt(i + 1));
    }

    onStringReceived(dspId, aptinaId.toString());

  }

  private int firmwareVersion = 0;

  public abstract void onStringReceived(String dspId, String aptinaId);

  public int getFirmwareVersion() {
    return this.firmwareVersion;
  }
}
