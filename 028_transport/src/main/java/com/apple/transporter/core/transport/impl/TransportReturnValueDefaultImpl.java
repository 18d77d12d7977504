/*
 * Immutable result of a transfer attempt: success and pod-assignment flags plus the transport
 * object, all fixed at construction, with one mutable user-info map.
 */
package com.apple.transporter.core.transport.impl;

import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportReturnValue;

import java.util.Map;

public class TransportReturnValueDefaultImpl implements TransportReturnValue {

  private final boolean wasTransferSuccessful;
  private final boolean wasPodAssigned;
  private final TransportInterface transportObject;
  /**
   * Not set by the constructor, so userInfo() returns null until setUserInfo is called; the map is
   * kept by reference, not copied.
   */
  private Map<?, ?> userInfo;

  public TransportReturnValueDefaultImpl(
      boolean transferSuccessful,
      boolean podAssigned,
      TransportInterface anObj) {
    this.wasTransferSuccessful = transferSuccessful;
    this.wasPodAssigned = podAssigned;
    this.transportObject = anObj;
  }

  @Override
  public boolean wasTransferSuccessful() {
    return this.wasTransferSuccessful;
  }

  @Override
  public boolean wasPodAssigned() {
    return this.wasPodAssigned;
  }

  @Override
  public TransportInterface transportObject() {
    return this.transportObject;
  }

  @Override
  public Map<?, ?> userInfo() {
    return this.userInfo;
  }

  /**
   * Replaces any earlier map; passing null clears it.
   */
  @Override
  public void setUserInfo(Map<?, ?> value) {
    this.userInfo = value;
  }
}
