// Stand-in for the DLI client library's SessionLog: lines of a batch job's log.
package com.huawei.dli.restapi.model;

import java.util.List;

public class SessionLog {
  private final List<String> log;

  public SessionLog(List<String> log) {
    this.log = log;
  }

  public List<String> getLog() {
    return log;
  }
}
