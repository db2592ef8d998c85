package org.apache.livy.rsc;

/**
 * Where a remote driver listens, and the client id and secret that authenticate with it.
 */
public class ContextInfo {
  public final String remoteAddress;
  public final int remotePort;
  public final String clientId;
  public final String secret;

  public ContextInfo(String remoteAddress, int remotePort, String clientId, String secret) {
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
    this.clientId = clientId;
    this.secret = secret;
  }
}
