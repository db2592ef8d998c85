package org.apache.livy.rsc;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.livy.rsc.rpc.RpcServer;

/**
 * Shares one RpcServer among the launchers that hold a reference: the first reference starts
 * it and releasing the last one closes it.
 */
public final class RSCClientFactory {
  private static final AtomicInteger CHILD_PROCESSES = new AtomicInteger();

  private RpcServer server;
  private int refCount;

  public static AtomicInteger childProcesses() {
    return CHILD_PROCESSES;
  }

  public synchronized RSCClientFactory ref() throws IOException, InterruptedException {
    if (refCount++ == 0) {
      server = new RpcServer();
    }
    return this;
  }

  public synchronized void unref() {
    if (--refCount == 0) {
      server.close();
      server = null;
    }
  }

  public synchronized RpcServer getServer() {
    return server;
  }
}
