package org.apache.livy.rsc;

/**
 * Told how a future ends; both callbacks do nothing unless overridden.
 */
public abstract class FutureListener<T> {

  public void onSuccess(T result) throws Exception { }

  public void onFailure(Throwable error) throws Exception { }
}
