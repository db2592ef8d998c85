package org.apache.livy.rsc;

import io.netty.util.concurrent.Promise;

/**
 * A launched driver: the promise of its ContextInfo and the process that runs it.
 */
public class DriverProcessInfo {
  public final Promise<ContextInfo> contextInfo;
  public final Process driverProcess;

  public DriverProcessInfo(Promise<ContextInfo> contextInfo, Process driverProcess) {
    this.contextInfo = contextInfo;
    this.driverProcess = driverProcess;
  }
}
