// Stand-in for the DLI client library's SessionState: a batch job's state as the service names it.
package com.huawei.dli.restapi.model;

public class SessionState {
  private final String state;

  public SessionState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }
}
