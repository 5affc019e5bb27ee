/*
 * Collects the assembled response packets of one sent command until an expected count is reached,
 * then calls onResponse with success. setExpectedCount must be called before the first packet
 * arrives, or onPacket throws. A complete set and onTimeout both end waiting through finish, which
 * also runs an optional callback, and packets arriving after that are logged and dropped. reset
 * clears the packets, status and request data and re-enables waiting, but keeps the sent command
 * and the expected count.
 */
package com.jalvotec.android;

import java.util.LinkedList;

@SuppressWarnings ("unused")
public abstract class ResponseHandler  {


  private static final TaggedLogger LOG = TaggedLogger.create(ResponseHandler.class);

  // Returns the live list, not a copy; PacketAssembler reads its size as the index of the command
  // being started.
  public LinkedList<CommandPacket> getResponses() {
    return responses;
  }

  public boolean isResponseExpected() { return responseExpected; }

  public int getMaxRetries() { return maxRetries; }

  protected void reset() {
    this.responses.clear();
    this.waiting = true;
    this.status = 0;
    this.requestLength = 0;
    this.requestData = null;
  }

  public byte getStatus() {
    return this.status;
  }

  public void setSentCommand(byte command) {
    this.sentCommand = command;
  }

  public byte getSentCommand() {
    return sentCommand;
  }

  public void setRequestData(byte[] data) {
    this.requestData = data;
    // Keeps only the low 8 bits as a signed byte, e.g. 200 stores -56; a null array throws.
    requestLength = (byte) data.length;
  }

  public byte[] getRequestData() {
    return requestData;
  }

  public void setExpectedCount(int expectedCount) {
    this.expectedCount = expectedCount;
  }

  private LinkedList<CommandPacket> responses = new LinkedList<>();

  private int maxRetries = 2;
  private boolean responseExpected = true;

  private Runnable timeoutCallback;
  private boolean waiting = true;
  // 0xFF until setSentCommand; the timeout log prints it.
  private byte sentCommand = (byte) 0xFF;
  private byte[] requestData;
  private byte requestLength = 0;
  private byte status = 0x00;
  // -1 means unset, and onPacket throws until a real count is given.
  private int expectedCount = -1;

  public final void onPacket(CommandPacket packet) {
    if (!this.waiting) {
      LOG.error("not waiting for more commands anymore - incoming command ignored");
      return;
    }

    if (this.expectedCount == -1) {
      LOG.error("number of commands not set");
      throw new RuntimeException("number of commands not set!");
    }

    this.responses.add(packet);

    LOG.debug("add command number: " + this.responses.size());

    // finish runs before onResponse, so packets arriving during the callback are dropped; e.g.
    // with a count of 3, packets 1 and 2 go to onCommandCompleted and packet 3 to onResponse.
    if (this.responses.size() == this.expectedCount) {
      LOG.debug("have entire set of commands");
      finish();
      onResponse(true, responses);
    } else {
      LOG.debug("waiting for another command, total commands should be: " + this.expectedCount);
      onCommandCompleted(responses.size());
    }

  }

  protected void onCommandCompleted(int index) {
    LOG.debug("command " + index + "/" + expectedCount + " completed.");
  }

  protected void onCommandStarted(int i) {
    LOG.debug("command " + i + "/" + expectedCount + " started.");
  }

  abstract public void onResponse(boolean success, LinkedList<CommandPacket> responseCommands);

  public void onFinished(boolean success) {
  }

  public boolean isWaiting() {
    return waiting;
  }

  // Returns early after completion or an earlier timeout, so one waiting period gives one outcome.
  public final void onTimeout() {
    if (!waiting)
      return;

    LOG.error("response command handler timeout. command:" + this.sentCommand);
    finish();
    onTimeoutDefault();
  }

  // Overridable; by default a timeout becomes onResponse(false, null) with a null list.
  public void onTimeoutDefault() {
    LOG.warn("on timeout - default");
    onResponse(false, null);
  }

  private void finish() {
    waiting = false;

    if (timeoutCallback != null)
      this.timeoutCallback.run();
  }

}
