// Stand-in for the DLI client library's DLIInfo: the account, credentials and service endpoint.
package com.huawei.dli.sdk.common;

public class DLIInfo {
  private final String region;
  private final String accessKey;
  private final String secretKey;
  private final String projectId;
  private final String token;
  private String securityToken;
  private String serverEndPoint;

  public DLIInfo(String region, String accessKey, String secretKey, String projectId) {
    this(region, accessKey, secretKey, projectId, null);
  }

  public DLIInfo(String region, String projectId, String token) {
    this(region, null, null, projectId, token);
  }

  private DLIInfo(String region, String accessKey, String secretKey, String projectId,
      String token) {
    this.region = region;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.projectId = projectId;
    this.token = token;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getToken() {
    return token;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public void setSecurityToken(String securityToken) {
    this.securityToken = securityToken;
  }

  public String getServerEndPoint() {
    return serverEndPoint;
  }

  public void setServerEndPoint(String serverEndPoint) {
    this.serverEndPoint = serverEndPoint;
  }
}
