/*
 * Unchecked exception thrown when incoming packets break the expected framing.
 */
package com.jalvotec.android;

@SuppressWarnings ("unused")
public class ProtocolException extends RuntimeException {

  public ProtocolException() {
  }

  public ProtocolException(String reason) {
    super(reason);
  }
}
