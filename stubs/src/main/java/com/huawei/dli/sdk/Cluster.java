// Stand-in for the DLI client library's Cluster: the queue that a batch job runs on, and the
// client that reaches it. Only the name and the client are used here.
package com.huawei.dli.sdk;

public class Cluster {
  final String clusterName;
  final DLIClient client;

  public Cluster(String clusterName, String owner, int cuCount, String description,
      long createTime, String status, DLIClient client) {
    this.clusterName = clusterName;
    this.client = client;
  }
}
