package org.apache.livy.rsc;

public class Utils {

  /**
   * Gives back an unchecked exception for t: t itself when it is a RuntimeException, otherwise
   * a RuntimeException carrying it as the cause.
   */
  public static RuntimeException propagate(Throwable t) {
    if (t instanceof RuntimeException) {
      return (RuntimeException) t;
    }
    return new RuntimeException(t);
  }
}
