// Stand-in for the DLI client library's BatchJob: a Spark batch job on a cluster.
package com.huawei.dli.sdk;

import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.exception.DLIException;

public class BatchJob {
  private final Cluster cluster;
  private final SparkJobInfo jobInfo;
  private String jobId;

  public BatchJob(Cluster cluster, SparkJobInfo jobInfo) {
    this.cluster = cluster;
    this.jobInfo = jobInfo;
  }

  /**
   * Submits the job to run on the cluster and returns without waiting for it to start.
   */
  public void asyncSubmit() throws DLIException {
    jobInfo.setCluster_name(cluster.clusterName);
    DLIClient client = cluster.client;
    jobId = client.call("POST", "/v1/" + client.getProjectId() + "/batches", jobInfo)
        .path("id").asText();
  }

  public String getJobId() {
    return jobId;
  }

  public void delBatch() throws DLIException {
    DLIClient client = cluster.client;
    client.call("DELETE", "/v1/" + client.getProjectId() + "/batches/" + jobId, null);
  }
}
