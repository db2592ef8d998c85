package org.apache.livy.rsc;

import java.io.Serializable;

import org.apache.livy.rsc.rpc.RpcDispatcher;

/**
 * A dispatcher of the messages that a driver and its launcher exchange.
 */
public abstract class BaseProtocol extends RpcDispatcher {

  /**
   * Sent by the driver to say where its own RPC server listens.
   */
  public static class RemoteDriverAddress implements Serializable {
    public final String host;
    public final int port;

    public RemoteDriverAddress(String host, int port) {
      this.host = host;
      this.port = port;
    }
  }
}
