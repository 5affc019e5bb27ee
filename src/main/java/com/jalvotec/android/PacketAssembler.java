/*
 * Reassembles a command's response from packets of at most 20 bytes and hands each completed
 * command to a ResponseHandler. The first packet carries packet number 1, the constant 0xBA, the
 * command byte, a little-endian 16-bit data length and up to 15 data bytes. Each later packet
 * carries the next packet number and up to 19 data bytes. receive drives a three-state machine,
 * and once the declared length is reached the timeout is cancelled and onPacket receives the
 * assembled packet. setHandler must come before receive, since parseFirst calls the handler
 * directly.
 */
package com.jalvotec.android;

import android.os.Handler;

import java.util.ArrayList;

@SuppressWarnings ("unused")
public class PacketAssembler {

  private ArrayList<Byte> buffer = new ArrayList<>();
  private ParseState state = ParseState.WAIT_FOR_FIRST;

  private byte command;
  private int totalLength;
  private int remaining;

  private byte packetNumber = 0x01;

  private static final TaggedLogger LOG = TaggedLogger.create(PacketAssembler.class);


  private void reset() {
    LOG.debug("reset data - will wait for first packet");
    this.packetNumber = 0x01;
    buffer = new ArrayList<>();
    this.totalLength = 0;
    this.remaining = 0;
    this.state = ParseState.WAIT_FOR_FIRST;
  }

  public void setHandler(ResponseHandler handler) {
    this.handler = handler;
  }

  private ResponseHandler handler;

  // Cancels any earlier timer, then after timeout ms calls onTimeout only if the handler still
  // waits; a completed command cancels the timer in notifyComplete.
  public void startTimeout(long timeout) {
    LOG.debug("init timeout timer");
    cancelTimeout();
    timeoutHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (handler.isWaiting()) {
          handler.onTimeout();
        }
      }
    }, timeout);
  }

  public void cancelTimeout() {
    timeoutHandler.removeCallbacksAndMessages(null);
  }

  // Built in a field initializer, so the assembler must be created on a thread with a Looper.
  private Handler timeoutHandler = new Handler();

  public void receive(byte[] bytes) {

    // A finished command resets the buffer on the next receive, so each command starts from an
    // empty buffer and packet number 1.
    if (state == ParseState.EOD) { // end of data
      reset();
    }

    LOG.debug("bytes: " + HexUtils.toHexString(bytes));

    // Packets over 20 bytes are rejected before any parsing or state change.
    if (bytes.length > 20) {
      throw new ProtocolException("packet too long, length: " + bytes.length);
    }

    switch (this.state) {

      case WAIT_FOR_FIRST:
        parseFirst(bytes);
        break;

      case WAIT_FOR_NEXT:
        parseNext(bytes);
        break;

      case EOD:
        throw new ProtocolException("not waiting for another packet");

    }

  }

  private void parseFirst(byte[] bytes) {
    // The index is the count of responses already collected, e.g. 1 while the second packet set of
    // a spectrum starts.
    handler.onCommandStarted(handler.getResponses().size());
    LOG.debug("parse first");

    // A mismatch throws without a reset, so the state stays WAIT_FOR_FIRST and still expects
    // packet 1.
    if (bytes[0] != packetNumber) {
      LOG.debug("expected first package - received packet number: " + bytes[0]);
      throw new ProtocolException("expect first package, received: " + bytes[0]);
    }

    if (bytes[1] != (byte) 0xBA) {
      LOG.debug("missing protocol message const");
      throw new ProtocolException("wrong protocol message const"); // missing protocol message const
    }

    this.command = bytes[2];
    LOG.debug("received command: " + command);

    // Both bytes are masked before combining, so the length spans 0..65535; e.g. 0x2C 0x01 gives
    // 300.
    int len1 = bytes[3] & 0xFF;
    int len2 = bytes[4] & 0xFF;
    this.totalLength = len1 | (len2 << 8);
    LOG.debug("overall length: " + this.totalLength);

    this.remaining = this.totalLength;

    int dataStart = 5;

    // At most 15 data bytes follow the 5 header bytes; e.g. length 300 copies bytes 5..19, leaving
    // 285 remaining.
    int tail = Math.min(20, dataStart + this.totalLength);

    for (int i = dataStart; i < tail; i++) {
      buffer.add(bytes[i]);
      remaining--;
    }

    LOG.debug("still waiting for bytes: " + remaining);
    // A length of 15 or less, including 0, completes within the first packet.
    if (remaining <= 0) {
      this.state = ParseState.EOD;
      notifyComplete();
    } else {
      this.state = ParseState.WAIT_FOR_NEXT;
      // The next packet must carry number 2.
      this.packetNumber++;
    }
  }

  private void parseNext(byte[] bytes) {

    LOG.debug("parse next");

    // A wrong number throws and leaves state and buffer unchanged, so the following packet must
    // still carry the expected number.
    if (bytes[0] != packetNumber) {

      LOG.debug("waiting for packet number: " + this.packetNumber + ", got packet number: " + bytes[0]);
      throw new ProtocolException("waiting for packet number: " + this.packetNumber + ", got packet: " + bytes[0]);
    }

    // Takes up to 19 bytes or only what is still missing; e.g. 285 remaining needs exactly 15 full
    // packets, so 300 bytes arrive in 16 packets.
    int tail = Math.min(20, 1 + remaining);

    for (int i = 1; i < tail; i++) {
      buffer.add(bytes[i]);
      remaining--;
    }

    LOG.debug("still waiting for bytes: " + this.remaining);

    if (remaining <= 0) {
      this.state = ParseState.EOD;
      notifyComplete();
    } else {
      this.packetNumber++;
    }

  }


  private void notifyComplete() {

    // Clears every pending callback on this Handler, the same as cancelTimeout.
    timeoutHandler.removeCallbacksAndMessages(null);

    LOG.debug("have full command");

    // Without a handler the assembled command is logged and dropped.
    if (this.handler != null)
      this.handler.onPacket(buildCommand());
    else {
      LOG.warn("have full command - handler is null");
    }

  }

  // Copies the buffer into a fresh array on each call; the command byte comes from the first
  // packet.
  public CommandPacket buildCommand() {
    CommandPacket packet = new CommandPacket();
    packet.setCommand(command);

    byte[] data = new byte[this.buffer.size()];

    for (int i = 0; i < this.buffer.size(); i++) {
      data[i] = this.buffer.get(i);
    }

    packet.setData(data);

    return packet;
  }


  public boolean isComplete() {
    return this.state == ParseState.EOD;
  }

  // Cancels the timer and reports the overall outcome; a handler must be set.
  public void notifyResult(boolean commandCompleted) {
    cancelTimeout();
    this.handler.onFinished(commandCompleted);
  }

  // WAIT_FOR_FIRST expects a header packet, WAIT_FOR_NEXT a continuation, and EOD marks a
  // completed command until the next receive.
  enum ParseState {
    WAIT_FOR_FIRST, WAIT_FOR_NEXT, EOD
  }



}
