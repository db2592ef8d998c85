/*
 * Submits small batch jobs through DliUtils and checks how DliProcess reports them: exit codes,
 * status, job log and UI links. The job's main class is Job below, taken from this test's own
 * class path, and its arguments pick a sleep and an exit code. Two more cases build a DliProcess
 * for a batch id directly. One uses an id the service does not know, and the other uses a local
 * HTTP server that answers with a state DliProcess does not know.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DliProcessTest extends DliTestBase {

  /**
   * The batch job's main: prints a line, sleeps args[0] ms and exits with args[1].
   */
  static class Job {
    public static void main(String[] args) throws InterruptedException {
      System.out.println("job started");
      Thread.sleep(Long.parseLong(args[0]));
      System.exit(Integer.parseInt(args[1]));
    }
  }

  private static DliProcess submit(Map<String, String> conf, String args) throws Exception {
    // putIfAbsent lets a caller point the job at another file, as the dead-batch case does with a
    // missing jar.
    conf.putIfAbsent("spark.dli.user.file",
        new File(Job.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    conf.put("spark.dli.user.className", Job.class.getName());
    // getDliBatchJob splits args on newlines, so "60000\n0" makes Job sleep 60000 ms and then exit
    // with 0.
    conf.put("spark.dli.user.args", args);
    DLIClient client = DliUtils.getDliClient(conf);
    BatchJob job = DliUtils.getDliBatchJob(conf, client);
    job.asyncSubmit();
    return new DliProcess(job.getJobId(), client, conf, "http://ui/");
  }

  @Test
  void reportsRunningFinishedAndDeadBatches() throws Exception {
    DliProcess running = submit(account(), "60000\n0");
    assertEquals(0, running.waitFor());
    assertThrows(IllegalThreadStateException.class, running::exitValue);
    assertEquals("", running.getJobLog());
    running.destroy();
    assertEquals(SparkJobStatus.DEAD, running.getStatus());

    DliProcess finished = submit(account(), "0\n0");
    // Polls every 100 ms until the service reports SUCCESS, so the exit value is asserted only
    // after the batch has ended.
    while (finished.getStatus() != SparkJobStatus.SUCCESS) {
      Thread.sleep(100);
    }
    assertEquals(0, finished.waitFor());
    assertEquals(0, finished.exitValue());
    assertEquals("job started", finished.getJobLog());

    Map<String, String> missing = account();
    missing.put("spark.dli.user.file", "/missing/job.jar");
    DliProcess dead = submit(missing, "0\n0");
    assertEquals(-1, dead.waitFor());
    assertEquals(-1, dead.exitValue());
    assertEquals("File /missing/job.jar does not exist.", dead.getJobLog());

    String id = dead.getJobId();
    assertEquals("http://ui/web/project/batch/" + id + "/sparkui", dead.getSparkUI());
    assertEquals("http://ui/?type=RUN#/main/jobs/spark/submitLog/" + id, dead.getSparkLog());
  }

  @Test
  void retriesTheStatusOnApiErrorsThenFails() throws Exception {
    Map<String, String> conf = account();
    conf.put("spark.dli.user.api.maxRetries", "3");
    conf.put("spark.dli.user.api.retryWaitTimeMs", "200");
    DliProcess unknown = new DliProcess("no-such-batch", DliUtils.getDliClient(conf), conf, null);
    long start = System.nanoTime();
    assertThrows(DLIException.class, unknown::getStatus);
    // With up to three retries 200 ms apart, the call must spend at least two waits, 400 ms,
    // before it throws.
    assertTrue(System.nanoTime() - start >= 400_000_000L);
  }

  @Test
  void failsABatchInAStateItDoesNotKnow() throws Exception {
    HttpServer service = HttpServer.create(new InetSocketAddress(0), 0);
    // Every path gets the same reply: a batch in state "recovering" whose log holds the single
    // line "lost".
    service.createContext("/", exchange -> {
      byte[] body = "{\"state\":\"recovering\",\"log\":[\"lost\"]}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    service.start();
    Map<String, String> conf = account();
    // Port 0 above lets the system pick a free port, and the endpoint is built from the port it
    // picked.
    conf.put("spark.dli.user.dliEndPoint", "http://localhost:" + service.getAddress().getPort());
    conf.put("spark.dli.user.submitTimeoutMs", "0");
    DliProcess process = new DliProcess("batch", DliUtils.getDliClient(conf), conf, null);
    assertEquals(-1, process.waitFor());
    assertEquals("lost", process.getJobLog());
    service.stop(0);
  }
}
