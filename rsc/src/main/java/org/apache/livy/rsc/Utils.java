package org.apache.livy.rsc;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.List;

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

  /**
   * Joins the parts that are neither null nor empty, so an unset setting adds nothing.
   */
  public static String join(Iterable<String> parts, String sep) {
    List<String> nonEmpty = new ArrayList<>();
    for (String part : parts) {
      if (part != null && !part.isEmpty()) {
        nonEmpty.add(part);
      }
    }
    return String.join(sep, nonEmpty);
  }

  public static <T> void addListener(Future<T> future, final FutureListener<T> listener) {
    future.addListener(new GenericFutureListener<Future<T>>() {
      @Override
      public void operationComplete(Future<T> f) throws Exception {
        if (f.isSuccess()) {
          listener.onSuccess(f.getNow());
        } else {
          listener.onFailure(f.cause());
        }
      }
    });
  }
}
