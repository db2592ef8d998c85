// Stand-in for the DLI client library's RestApi: calls the DLI service over HTTP in JSON, with
// the token when one is given and otherwise signed with the client's access and secret key.
package com.huawei.dli.restapi.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.sdk.authentication.Authentication;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

public class RestApi {
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static final ObjectMapper JSON = new ObjectMapper()
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  private final String endPoint;
  private final Authentication authentication;

  public RestApi(String endPoint, Authentication authentication) {
    this.endPoint = endPoint;
    this.authentication = authentication;
  }

  public SessionState getBatchState(String projectId, String batchId, String token)
      throws ApiException {
    return new SessionState(call("GET", batchPath(projectId, batchId) + "/state", token, null)
        .path("state").asText());
  }

  public SessionLog getBatchLog(String projectId, String batchId, String token, int from,
      int size, String type, int index) throws ApiException {
    String query = String.format("/log?from=%d&size=%d&type=%s&index=%d", from, size, type, index);
    List<String> lines = new ArrayList<>();
    call("GET", batchPath(projectId, batchId) + query, token, null).path("log")
        .forEach(line -> lines.add(line.asText()));
    return new SessionLog(lines);
  }

  public void delBatch(String projectId, String batchId, String token) throws ApiException {
    call("DELETE", batchPath(projectId, batchId), token, null);
  }

  private static String batchPath(String projectId, String batchId) {
    return "/v1/" + projectId + "/batches/" + batchId;
  }

  /**
   * Sends body (any object, as JSON) and reads the JSON reply; an HTTP error or a failed
   * connection is an ApiException.
   */
  public JsonNode call(String method, String uri, String token, Object body) throws ApiException {
    try {
      String json = body == null ? "" : JSON.writeValueAsString(body);
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endPoint + uri))
          .header("Content-Type", "application/json")
          .method(method, HttpRequest.BodyPublishers.ofString(json));
      if (token != null) {
        request.header("X-Auth-Token", token);
      } else {
        authentication.sign(request, method, uri, json);
      }
      HttpResponse<String> response = HTTP.send(request.build(),
          HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() >= 300) {
        throw new ApiException(method + " " + uri + " failed with HTTP " + response.statusCode(),
            response.statusCode(), response.body());
      }
      return JSON.readTree(response.body().isEmpty() ? "{}" : response.body());
    } catch (IOException e) {
      throw new ApiException(method + " " + uri + " failed: " + e, 0, null);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(method + " " + uri + " interrupted", 0, null);
    }
  }
}
