/*
 * Stand-in for the DLI service, which runs Spark jobs on its provider's machines. It holds one
 * account (project id, access key, secret key, token) and its queues, and runs each batch job as
 * a local JVM: java -cp <file>:<jars> -D<conf>... <className> <args>. Start it with
 *   java -cp <classpath> dli.stub.DliService <port> <projectId> <accessKey> <secretKey> <token> <queue>...
 */
package dli.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.dli.sdk.authentication.Authentication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DliService {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final HttpServer server;
  private final String projectId;
  private final String accessKey;
  private final String secretKey;
  private final String token;
  private final List<String> queues;
  private final long createTime = System.currentTimeMillis();
  private final Map<String, Batch> batches = new ConcurrentHashMap<>();

  private DliService(int port, String projectId, String accessKey, String secretKey, String token,
      List<String> queues) throws IOException {
    this.projectId = projectId;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.token = token;
    this.queues = queues;
    this.server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } finally {
        exchange.close();
      }
    });
    server.start();
  }

  /**
   * Starts the service on port (0 takes a free one).
   */
  public static DliService start(int port, String projectId, String accessKey, String secretKey,
      String token, String... queues) throws IOException {
    return new DliService(port, projectId, accessKey, secretKey, token, Arrays.asList(queues));
  }

  public static void main(String[] args) throws IOException {
    DliService service = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
        Arrays.copyOfRange(args, 5, args.length));
    System.out.println("DLI service stand-in listening at " + service.getEndPoint());
  }

  public String getEndPoint() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  /**
   * The batch request as it reached the service.
   */
  public JsonNode request(String batchId) {
    return batches.get(batchId).request;
  }

  public void stop() {
    server.stop(0);
    batches.values().forEach(batch -> batch.end("dead"));
  }

  private void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String method = exchange.getRequestMethod();
    String uri = exchange.getRequestURI().toString();
    String signature = exchange.getRequestHeaders().getFirst("X-Signature");
    // The service accepts the one fixed token it was started with, or the access key with the
    // stub's plain HMAC signature; the real service validates IAM tokens and its own request
    // signing instead.
    if (!token.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))
        && !(accessKey.equals(exchange.getRequestHeaders().getFirst("X-Access-Key"))
            && Authentication.signature(secretKey, method, uri, body).equals(signature))) {
      reply(exchange, 401, Map.of("message", "unauthorized"));
      return;
    }
    // /v1/<projectId>/queues/<name>, /v1/<projectId>/batches[/<id>[/state|/log]]
    String[] path = exchange.getRequestURI().getPath().split("/");
    Batch batch = path.length > 4 ? batches.get(path[4]) : null;
    // path[1], the version segment, is never checked, so any version prefix reaches these
    // handlers, unlike the real service, whose routes are versioned.
    if (path.length < 4 || !projectId.equals(path[2])) {
      reply(exchange, 404, Map.of("message", "unknown project"));
    } else if (path[3].equals("queues") && path.length == 5 && queues.contains(path[4])) {
      // cuCount reports this machine's processor count, not the compute units bought for the queue
      // as the real service does.
      reply(exchange, 200, Map.of("queueName", path[4], "owner", projectId,
          "cuCount", Runtime.getRuntime().availableProcessors(),
          "description", "runs batch jobs as local JVMs", "createTime", createTime));
    } else if (path[3].equals("batches") && path.length == 4 && method.equals("POST")) {
      JsonNode request = JSON.readTree(body);
      if (!queues.contains(request.path("cluster_name").asText())) {
        reply(exchange, 404, Map.of("message", "unknown queue"));
        return;
      }
      batch = new Batch(request);
      batches.put(batch.id, batch);
      batch.launch();
      reply(exchange, 200, Map.of("id", batch.id, "state", batch.state()));
    } else if (batch == null || !path[3].equals("batches")) {
      reply(exchange, 404, Map.of("message", "not found"));
    } else if (path.length == 5 && method.equals("DELETE")) {
      batch.end("dead");
      reply(exchange, 200, Map.of("id", batch.id, "state", batch.state()));
    } else if (path.length == 6 && path[5].equals("state")) {
      reply(exchange, 200, Map.of("id", batch.id, "state", batch.state()));
    } else if (path.length == 6 && path[5].equals("log")) {
      Map<String, Integer> query = new HashMap<>();
      for (String param : exchange.getRequestURI().getQuery().split("&")) {
        String[] pair = param.split("=", 2);
        if (pair[0].equals("from") || pair[0].equals("size")) {
          query.put(pair[0], Integer.parseInt(pair[1]));
        }
      }
      List<String> log;
      synchronized (batch.log) {
        int from = Math.min(query.getOrDefault("from", 0), batch.log.size());
        int to = Math.min(from + query.getOrDefault("size", batch.log.size()), batch.log.size());
        log = new ArrayList<>(batch.log.subList(from, to));
      }
      reply(exchange, 200, Map.of("id", batch.id, "log", log));
    } else {
      reply(exchange, 404, Map.of("message", "not found"));
    }
  }

  private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
    byte[] json = JSON.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, json.length);
    exchange.getResponseBody().write(json);
  }

  /**
   * A batch job: running while its JVM runs, success after exit 0, dead after any other exit, a
   * failed launch or a delete.
   */
  private static class Batch {
    final String id = UUID.randomUUID().toString();
    final JsonNode request;
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * A batch starts out as running, with no starting phase like the one the real service reports
     * while it schedules a job.
     */
    private String state = "running";
    private Process process;

    Batch(JsonNode request) {
      this.request = request;
    }

    synchronized String state() {
      return state;
    }

    synchronized void end(String finalState) {
      if (state.equals("running")) {
        state = finalState;
      }
      if (process != null) {
        process.destroy();
      }
    }

    void launch() {
      String file = request.path("file").asText();
      if (!new File(file).exists()) {
        log.add("File " + file + " does not exist.");
        end("dead");
        return;
      }
      List<String> classPath = new ArrayList<>(List.of(file));
      request.path("jars").forEach(jar -> classPath.add(jar.asText()));
      List<String> command = new ArrayList<>(List.of(
          System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
          "-cp", String.join(File.pathSeparator, classPath)));
      request.path("conf").fields().forEachRemaining(
          e -> command.add("-D" + e.getKey() + "=" + e.getValue().asText()));
      command.add(request.path("className").asText());
      request.path("args").forEach(arg -> command.add(arg.asText()));
      try {
        synchronized (this) {
          process = new ProcessBuilder(command).redirectErrorStream(true).start();
        }
      } catch (IOException e) {
        log.add("Launch failed: " + e);
        end("dead");
        return;
      }
      Thread output = new Thread(() -> {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            process.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            log.add(line);
          }
          end(process.waitFor() == 0 ? "success" : "dead");
        } catch (IOException | InterruptedException e) {
          end("dead");
        }
      }, "batch-" + id);
      output.setDaemon(true);
      output.start();
    }
  }
}
