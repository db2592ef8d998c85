// Stand-in for the DLI client library's SparkJobStatus.
package com.huawei.dli.sdk.common;

public enum SparkJobStatus {
  NOT_STARTED, STARTING, IDLE, BUSY, RUNNING, SHUTTING_DOWN, ERROR, DEAD, SUCCESS, UNKNOWN
}
