// Stand-in for the DLI client library's SparkJobInfo: a batch job as it is sent to the service.
package com.huawei.dli.sdk.common;

import java.util.Map;

public class SparkJobInfo {
  private String name;
  private String file;
  private String className;
  private String[] jars;
  private String[] files;
  private String[] pyFiles;
  private String[] modules;
  private String[] args;
  private Map<String, String> conf;
  private String scType;
  private Integer driverCores;
  private String driverMemory;
  private Integer executorCores;
  private String executorMemory;
  private Integer numExecutors;
  private String feature;
  private String sparkVersion;
  private String image;
  private String catalogName;
  private String cluster_name;
  private Boolean autoRecovery;
  private Integer maxRetryTimes;

  public void setName(String name) {
    this.name = name;
  }

  public void setFile(String file) {
    this.file = file;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public void setJars(String[] jars) {
    this.jars = jars;
  }

  public void setFiles(String[] files) {
    this.files = files;
  }

  public void setPyFiles(String[] pyFiles) {
    this.pyFiles = pyFiles;
  }

  public void setModules(String[] modules) {
    this.modules = modules;
  }

  public void setArgs(String[] args) {
    this.args = args;
  }

  public void setConf(Map<String, String> conf) {
    this.conf = conf;
  }

  public void setScType(String scType) {
    this.scType = scType;
  }

  public void setDriverCores(int driverCores) {
    this.driverCores = driverCores;
  }

  public void setDriverMemory(String driverMemory) {
    this.driverMemory = driverMemory;
  }

  public void setExecutorCores(int executorCores) {
    this.executorCores = executorCores;
  }

  public void setExecutorMemory(String executorMemory) {
    this.executorMemory = executorMemory;
  }

  public void setNumExecutors(int numExecutors) {
    this.numExecutors = numExecutors;
  }

  public void setFeature(String feature) {
    this.feature = feature;
  }

  public String getSparkVersion() {
    return sparkVersion;
  }

  public void setSparkVersion(String sparkVersion) {
    this.sparkVersion = sparkVersion;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }

  public void setCluster_name(String clusterName) {
    this.cluster_name = clusterName;
  }

  public void setAutoRecovery(boolean autoRecovery) {
    this.autoRecovery = autoRecovery;
  }

  public void setMaxRetryTimes(int maxRetryTimes) {
    this.maxRetryTimes = maxRetryTimes;
  }
}
