/*
 * Exercises DliProcess against batches submitted through DliUtils to the test service, and against
 * a local HTTP server that reports a batch stuck in not_started. submit defaults the user file to
 * the code source holding Job, whose main never returns. A job started from it therefore stays
 * running until it is destroyed.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DliProcessTest extends DliTestBase {

  /**
   * The batch job's main: sleeps until it is ended.
   */
  static class Job {
    public static void main(String[] args) throws InterruptedException {
      // Sleeping for Long.MAX_VALUE keeps the batch running for the whole test.
      Thread.sleep(Long.MAX_VALUE);
    }
  }

  private static DliProcess submit(Map<String, String> conf) throws Exception {
    // putIfAbsent lets a caller replace the user file, as the dead-batch case does with a missing
    // path.
    conf.putIfAbsent("spark.dli.user.file",
        new File(Job.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    conf.put("spark.dli.user.className", Job.class.getName());
    DLIClient client = DliUtils.getDliClient(conf);
    BatchJob job = DliUtils.getDliBatchJob(conf, client);
    job.asyncSubmit();
    return new DliProcess(job.getJobId(), client, "http://ui/", 0);
  }

  @Test
  void reportsRunningAndDeadBatches() throws Exception {
    DliProcess running = submit(account());
    // waitFor gives 0 once the batch runs, while exitValue still throws because the job has not
    // ended.
    assertEquals(0, running.waitFor());
    assertThrows(IllegalThreadStateException.class, running::exitValue);
    // A running job has no log to report yet, so the result is empty.
    assertEquals("", running.getJobLog());
    running.destroy();
    assertEquals(-1, running.exitValue());

    Map<String, String> missing = account();
    missing.put("spark.dli.user.file", "/missing/job.jar");
    DliProcess dead = submit(missing);
    // The missing file leaves the batch dead, so waitFor and exitValue both give -1 and the log
    // holds the service's error text.
    assertEquals(-1, dead.waitFor());
    assertEquals(-1, dead.exitValue());
    assertEquals("File /missing/job.jar does not exist.", dead.getJobLog());
    String id = dead.getJobId();
    assertEquals("http://ui/web/project/batch/" + id + "/sparkui", dead.getSparkUI());
    assertEquals("http://ui/?type=RUN#/main/jobs/spark/submitLog/" + id, dead.getSparkLog());

    // An id the service does not know yields an empty log rather than an exception.
    DliProcess unknown = new DliProcess("no-such-batch", dead.getDliClient(), null, 0);
    assertEquals("", unknown.getJobLog());
  }

  @Test
  void failsABatchThatHasNotStartedByTheTimeout() throws Exception {
    HttpServer notStarted = HttpServer.create(new InetSocketAddress(0), 0);
    // Every request gets not_started, so waitFor can end only by giving up on the start.
    notStarted.createContext("/", exchange -> {
      byte[] body = "{\"state\":\"not_started\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    notStarted.start();
    Map<String, String> conf = account();
    conf.put("spark.dli.user.dliEndPoint", "http://localhost:" + notStarted.getAddress().getPort());
    DliProcess process = new DliProcess("batch", DliUtils.getDliClient(conf), null, 0);
    // The preemptive ten-second limit turns endless polling into a test failure.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(-1, process.waitFor()));
    notStarted.stop(0);
  }
}
