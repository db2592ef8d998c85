// Stand-in for the DLI client library's ApiException: a failed call to the DLI service.
package com.huawei.dli.restapi;

public class ApiException extends Exception {
  private final int code;
  private final String responseBody;

  public ApiException(String message, int code, String responseBody) {
    super(message);
    this.code = code;
    this.responseBody = responseBody;
  }

  public int getCode() {
    return code;
  }

  public String getResponseBody() {
    return responseBody;
  }
}
