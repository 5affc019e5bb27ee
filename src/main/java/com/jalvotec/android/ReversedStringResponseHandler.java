package com.jalvotec.android;

import java.util.LinkedList;

public abstract class ReversedStringResponseHandler extends ResponseHandler {
  public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands) {

    // On failure nothing is called and count keeps its previous value.
    if (!success) {
      return;
    }

    CommandPacket packet = responseCommands.get(0);

    String correlationId = packet.toHexRange(0, 8);
    String scanConfig = packet.toHexRange(0x10, 8);
    // count is set before the callback, so getCount inside onStringReceived sees the new value.
    this.count = packet.readShortAt(0x18);

    StringBuilder reversed = new StringBuilder(scanConfig.length());
    // Swaps each pair of bytes in the 16 hex characters: "AABBCCDD" becomes "BBAADDCC".
    for (int i = 0; i < scanConfig.length(); i += 4) {

      reversed.append(scanConfig.charAt(i + 2));
      reversed.append(scanConfig.charAt(i + 3));

      reversed.append(scanConfig.charAt(i));
      reversed.append(scanConfig.charAt(i + 1));
    }

    onStringReceived(correlationId, reversed.toString());

  }

  private int count = 0;

  public abstract void onStringReceived(String correlationId, String reversed);

  public int getCount() {
    return this.count;
  }
}
