/*
 * Presents a submitted DLI batch job as a java.lang.Process so launcher code can wait on it, read
 * an exit value and destroy it, with every call answered through the DLI REST API. getStatus is
 * the core: it fetches the batch state, retries API errors a configured number of times and maps
 * the state string onto SparkJobStatus. waitFor, exitValue, getJobLog and the launcher's killJob
 * all build on it. Submit timeout and retry settings come from spark.dli.user.* keys in the Spark
 * config, with defaults from DliUtils, and no stream I/O is offered.
 */
package org.apache.livy.rsc;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Process} view of a DLI batch job, backed by the DLI REST API.
 */

public class DliProcess extends Process {
  private static final Logger LOG = LoggerFactory.getLogger(DliProcess.class);
  private final DLIClient dliClient;
  private final Map<String, String> sparkConf;
  private final String jobId;
  private final String uiBaseAddress;
  /**
   * Upper bound for waitFor to see the job start, measured from the start of that call.
   */
  private final long timeoutMs;
  private final int apiMaxRetries;
  private final long apiRetryWaitTimeMs;

  /**
   * Milliseconds between waitFor polls; BATCH_LOG_SIZE is the size argument passed when getJobLog
   * fetches driver log lines.
   */
  private static final int JOB_STATUS_RETRY_TIME = 5000;
  private static final int BATCH_LOG_SIZE = 500;

  public DliProcess(String jobId, DLIClient dliClient, Map<String, String> sparkConf, String uiBaseAddress) {
    this.jobId = jobId;
    this.dliClient = dliClient;
    this.sparkConf = sparkConf;
    // A single trailing slash is dropped so the URL formats below do not produce a doubled slash;
    // "base/" becomes "base".
    if (uiBaseAddress != null && uiBaseAddress.endsWith("/")) {
      this.uiBaseAddress = uiBaseAddress.substring(0, uiBaseAddress.length()-1);
    } else {
      this.uiBaseAddress = uiBaseAddress;
    }
    // A non-numeric value throws NumberFormatException and fails construction.
    this.timeoutMs = Long.parseLong(sparkConf.getOrDefault("spark.dli.user.submitTimeoutMs",
            DliUtils.SUBMIT_TIMEOUT_DEFAULT));
    this.apiMaxRetries = Integer.parseInt(sparkConf.getOrDefault("spark.dli.user.api.maxRetries",
            DliUtils.API_MAX_RETRIES_DEFAULT));
    this.apiRetryWaitTimeMs = Long.parseLong(sparkConf.getOrDefault("spark.dli.user.api.retryWaitTimeMs",
            DliUtils.API_MAX_RETRY_WAIT_TIMES_DEFAULT));

  }

  public DLIClient getDliClient() throws IOException {
    return DliUtils.getDliClient(this.sparkConf, this.dliClient);
  }

  public String getJobId() {
    return this.jobId;
  }

  private String getProjectId() throws IOException {
    return this.getDliClient().getProjectId();
  }

  public String getSparkUI() throws IOException {
    // With base "base", project "p" and job "j" this yields "base/web/p/batch/j/sparkui".
    return String.format("%s/web/%s/batch/%s/sparkui", uiBaseAddress, getProjectId(), this.getJobId());
  }

  public String getSparkLog() {
    // With base "base" and job "j" this yields "base/?type=RUN#/main/jobs/spark/submitLog/j".
    return String.format("%s/?type=RUN#/main/jobs/spark/submitLog/%s",
            uiBaseAddress, this.getJobId());
  }

  public String getJobLog() {
    // Returns empty for a missing job id and while the job is STARTING or RUNNING; otherwise joins
    // the driver log lines with newlines.
    if (jobId == null) {
      return "";
    }
    List<String> logs = null;
    try {
      SparkJobStatus jobStatus = getStatus();
      if (jobStatus.equals(SparkJobStatus.STARTING) || jobStatus.equals(SparkJobStatus.RUNNING)) {
        return "";
      }
      DLIClient dliClient = this.getDliClient();
      SessionLog sessionLog = dliClient.getRestApi().getBatchLog(this.getProjectId(), this.getJobId(),
              this.getAuthToken(), 0, BATCH_LOG_SIZE, "driver", 0);

      logs = sessionLog.getLog();
    } catch (ApiException | DLIException | InterruptedException | IOException | UncheckedIOException e) {
      // A failed REST call yields a fixed hint text instead of an exception, so the launcher's
      // failure message always gets a string.
      LOG.warn(this.getJobId() + " can't get log: " + e.getMessage());
      return "If you see this message, there may be the following reasons:\n" +
              " 1. Failed to submit job '" + jobId + "' or the job was manually deleted. " +
              "Please check the log for detailed reasons in DLI console.\n" +
              " 2. The resources of Spark cluster is insufficient. " +
              "Please delete some running jobs first in DLI console.";
    }

    return String.join("\n", logs);
  }

  @Override
  public OutputStream getOutputStream() {
    return null;
  }

  @Override
  public InputStream getInputStream() {
    return null;
  }

  @Override
  public InputStream getErrorStream() {
    return null;
  }

  @Override
  public int waitFor() throws InterruptedException {
    try {
      long currentTimeNs = System.nanoTime();
      SparkJobStatus jobStatus;
      while(true) {
        jobStatus = getStatus();
        LOG.info("BatchJob(" + this.getJobId() + ") Status: " + jobStatus);
        if (SparkJobStatus.DEAD.equals(jobStatus)
                || SparkJobStatus.ERROR.equals(jobStatus)
                || SparkJobStatus.UNKNOWN.equals(jobStatus)) {
          return -1;
        }

        if (SparkJobStatus.SUCCESS.equals(jobStatus)
                || SparkJobStatus.RUNNING.equals(jobStatus)
                || SparkJobStatus.BUSY.equals(jobStatus)
                || SparkJobStatus.IDLE.equals(jobStatus)) {
          LOG.info("BatchJob(" + this.getJobId() + ") already running");
          return 0;
        }

        // nanoTime measures elapsed time independent of wall-clock changes.
        long diffMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - currentTimeNs);
        if (diffMs >= timeoutMs) {
          throw new TimeoutException("Timed out waiting for BatchJob("
                  + this.getJobId() + ") to start.");
        }
        Thread.sleep(JOB_STATUS_RETRY_TIME);
      }
    } catch (InterruptedException ie) {
      // Rethrown as is so the monitor thread can tell an interrupt from a failure.
      throw ie;
    } catch (Throwable t) {
      throw Utils.propagate(t);
    }
  }

  @Override
  public int exitValue() {
    // Only DEAD/ERROR and SUCCESS count as exited; every other state, UNKNOWN included, throws
    // IllegalThreadStateException as Process specifies for a live process.
    SparkJobStatus jobStatus = SparkJobStatus.UNKNOWN;
    try {
      jobStatus = getStatus();
    } catch (Throwable t) {
      throw Utils.propagate(t);
    }

    if (SparkJobStatus.DEAD.equals(jobStatus) ||
            SparkJobStatus.ERROR.equals(jobStatus)) {
      return -1;
    } else if (SparkJobStatus.SUCCESS.equals(jobStatus)) {
      return 0;
    }
    throw new IllegalThreadStateException("process hasn't exited");
  }

  @Override
  public void destroy() {
    try {
      // Deletes the batch whatever its state, unlike the launcher's killJob.
      this.getDliClient().getRestApi().delBatch(this.getProjectId(), this.getJobId(), this.getAuthToken());
    } catch (Throwable t) {
      throw Utils.propagate(t);
    }
  }

  public SparkJobStatus getStatus() throws DLIException, InterruptedException {
    // Only ApiException is retried. With apiMaxRetries 3 there are at most 3 calls and 2 sleeps
    // before DLIException is thrown, and a value of 1 or less gives a single try. An IOException
    // is wrapped unchecked without retry, and an interrupt during a sleep propagates.
    int retryTimes = 0;
    while (true) {
      try {
        SessionState state = this.getDliClient().getRestApi().getBatchState(this.getProjectId(),
                this.getJobId(), this.getAuthToken());
        return convertSessionState(state.getState());
      } catch (ApiException e) {
        LOG.warn(this.getJobId() + " can't get status", e);
        retryTimes += 1;
        if (retryTimes < this.apiMaxRetries) {
          Thread.sleep(this.apiRetryWaitTimeMs);
        } else {
          throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  String getAuthToken() throws DLIException, IOException {
    return this.getDliClient().getAuthToken();
  }

  // not_started, starting, idle, busy, running, shutting_down, error, dead, success
  SparkJobStatus convertSessionState(String  state) {
    // Matching ignores case, so "RUNNING" and "running" map alike.
    if (state.equalsIgnoreCase("not_started")) {
      return SparkJobStatus.NOT_STARTED;
    } else if (state.equalsIgnoreCase("starting")) {
      return SparkJobStatus.STARTING;
    } else if (state.equalsIgnoreCase("idle")) {
      return SparkJobStatus.IDLE;
    } else if (state.equalsIgnoreCase("busy")) {
      return SparkJobStatus.BUSY;
    } else if (state.equalsIgnoreCase("running")) {
      return SparkJobStatus.RUNNING;
    } else if (state.equalsIgnoreCase("shutting_down")) {
      return SparkJobStatus.SHUTTING_DOWN;
    } else if (state.equalsIgnoreCase("error")) {
      return SparkJobStatus.ERROR;
    } else if (state.equalsIgnoreCase("dead")) {
      return SparkJobStatus.DEAD;
    } else if (state.equalsIgnoreCase("success")) {
      return SparkJobStatus.SUCCESS;
    } else {
      // unknown state codes map to UNKNOWN
      return SparkJobStatus.UNKNOWN;
    }
  }
}
