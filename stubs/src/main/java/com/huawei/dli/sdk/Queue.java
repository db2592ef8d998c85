// Stand-in for the DLI client library's Queue: a queue of the account, as the service lists it.
package com.huawei.dli.sdk;

public class Queue {
  private final String queueName;
  private final String owner;
  private final int cuCount;
  private final String description;
  private final long createTime;
  private final DLIClient client;

  Queue(String queueName, String owner, int cuCount, String description, long createTime,
      DLIClient client) {
    this.queueName = queueName;
    this.owner = owner;
    this.cuCount = cuCount;
    this.description = description;
    this.createTime = createTime;
    this.client = client;
  }

  public String getQueueName() {
    return queueName;
  }

  public String getOwner() {
    return owner;
  }

  public int getCuCount() {
    return cuCount;
  }

  public String getDescription() {
    return description;
  }

  public long getCreateTime() {
    return createTime;
  }

  public DLIClient getClient() {
    return client;
  }
}
