// Stand-in for the DLI client library's Authentication: signs requests with a client's access
// and secret key (a plain HMAC-SHA256 of the method, the path and the body).
package com.huawei.dli.sdk.authentication;

import com.huawei.dli.sdk.DLIClient;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Authentication {
  private final DLIClient client;
  private volatile String accessKey;
  private volatile String secretKey;
  private volatile String securityToken;

  public Authentication(DLIClient client) {
    this.client = client;
    updateAkSkAuth();
  }

  /**
   * Takes the client's current keys for the requests that follow.
   */
  public void updateAkSkAuth() {
    accessKey = client.getAccessKey();
    secretKey = client.getSecretKey();
    securityToken = client.getSecurityToken();
  }

  public void sign(HttpRequest.Builder request, String method, String uri, String body) {
    request.header("X-Access-Key", accessKey)
        .header("X-Signature", signature(secretKey, method, uri, body));
    if (securityToken != null) {
      request.header("X-Security-Token", securityToken);
    }
  }

  public static String signature(String secretKey, String method, String uri, String body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] digest = mac.doFinal((method + "\n" + uri + "\n" + body)
          .getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
