// Stand-in for the DLI client library's AuthenticationMode.
package com.huawei.dli.sdk.authentication;

public enum AuthenticationMode {
  AKSK
}
