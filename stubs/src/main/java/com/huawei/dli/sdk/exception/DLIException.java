// Stand-in for the DLI client library's DLIException, written from its callers.
package com.huawei.dli.sdk.exception;

public class DLIException extends Exception {
  private final int code;
  private final String responseBody;

  public DLIException(String message) {
    this(message, 0, null);
  }

  public DLIException(String message, int code, String responseBody) {
    super(message);
    this.code = code;
    this.responseBody = responseBody;
  }
}
