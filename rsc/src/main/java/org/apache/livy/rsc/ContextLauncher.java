package org.apache.livy.rsc;

/**
 * Holds the contract of the launchers that start a remote driver.
 */
public final class ContextLauncher {

  private ContextLauncher() { }

  public interface DriverProcessFactory {
    DriverProcessInfo getDriverProcessInfo();
  }
}
