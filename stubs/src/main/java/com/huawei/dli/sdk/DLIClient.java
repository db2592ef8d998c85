// Stand-in for the DLI client library's DLIClient: one account's connection to the DLI service.
package com.huawei.dli.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.api.RestApi;
import com.huawei.dli.sdk.authentication.Authentication;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.exception.DLIException;

public class DLIClient {
  private final String projectId;
  private volatile String accessKey;
  private volatile String secretKey;
  private volatile String securityToken;
  private volatile String authToken;
  private final Authentication authentication;
  private final RestApi restApi;

  /**
   * The token, when the info holds one, authenticates every call; otherwise calls are signed
   * with the access and secret key.
   */
  public DLIClient(AuthenticationMode mode, DLIInfo info) {
    this.projectId = info.getProjectId();
    this.accessKey = info.getAccessKey();
    this.secretKey = info.getSecretKey();
    this.securityToken = info.getSecurityToken();
    this.authToken = info.getToken();
    this.authentication = new Authentication(this);
    this.restApi = new RestApi(info.getServerEndPoint(), authentication);
  }

  public String getProjectId() {
    return projectId;
  }

  public RestApi getRestApi() {
    return restApi;
  }

  public Authentication getAuthentication() {
    return authentication;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public String getSecurityToken() {
    return securityToken;
  }

  public void setSecurityToken(String securityToken) {
    this.securityToken = securityToken;
  }

  public Queue getQueue(String queueName) throws DLIException {
    JsonNode queue = call("GET", "/v1/" + projectId + "/queues/" + queueName, null);
    return new Queue(queue.path("queueName").asText(), queue.path("owner").asText(),
        queue.path("cuCount").asInt(), queue.path("description").asText(),
        queue.path("createTime").asLong(), this);
  }

  JsonNode call(String method, String uri, Object body) throws DLIException {
    try {
      return restApi.call(method, uri, authToken, body);
    } catch (ApiException e) {
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }
}
