/*
 * Adapts a DLI batch job to java.lang.Process so the launcher can wait on it like a local driver.
 * State is read through the REST API by job id, with an auth token fetched for each call, and
 * mapped to SparkJobStatus by convertSessionState. waitFor polls that state until the job runs or
 * fails, and exitValue and destroy query or delete the batch. The UI and log getters build links
 * from the configured base address. The stream methods return null because there is no local
 * process.
 */
package org.apache.livy.rsc;

import com.huawei.dli.restapi.ApiException;
import com.huawei.dli.restapi.model.SessionLog;
import com.huawei.dli.restapi.model.SessionState;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliProcess extends Process {
  private static final Logger LOG = LoggerFactory.getLogger(DliProcess.class);
  /**
   * Poll interval of waitFor, in milliseconds.
   */
  private static final int JOB_STATUS_RETRY_TIME = 5 * 1000;
  /**
   * Size passed to getBatchLog when the driver log is fetched.
   */
  private static final int BATCH_LOG_SIZE = 500;
  private final DLIClient dliClient;
  private final String jobId;
  private final String uiBaseAddress;
  private final long timeoutNs;

  public DliProcess(String jobId, DLIClient dliClient, String uiBaseAddress, long timeoutNs) {
    this.jobId = jobId;
    this.dliClient = dliClient;
    // A trailing slash is dropped so the formats below don't produce a double slash: "base/"
    // becomes "base".
    if (uiBaseAddress != null && uiBaseAddress.endsWith("/")) {
      this.uiBaseAddress = uiBaseAddress.substring(0, uiBaseAddress.length() - 1);
    } else {
      this.uiBaseAddress = uiBaseAddress;
    }
    this.timeoutNs = timeoutNs;
  }

  public DLIClient getDliClient() {
    return dliClient;
  }

  public String getJobId() {
    return jobId;
  }

  private String getProjectId() {
    return dliClient.getProjectId();
  }

  /**
   * 作业的spark ui访问地址。
   *
   * @return Spark UI address
   */
  public String getSparkUI() {
    // For example, base B, project p and job j give "B/web/p/batch/j/sparkui".
    return String.format("%s/web/%s/batch/%s/sparkui",
        uiBaseAddress, getProjectId(), getJobId());
  }

  /**
   * @return Spark UI log
   */
  public String getSparkLog() {
    return String.format("%s/?type=RUN#/main/jobs/spark/submitLog/%s",
        uiBaseAddress,
        getJobId());
  }

  /**
   * @return job log
   */
  public String getJobLog() {
    // Returns an empty string when there is no job id, while the job is starting or running, or
    // when the status or log request fails.
    if (jobId == null) {
      return "";
    }
    List<String> logs = null;
    try {
      SparkJobStatus jobStatus = getStatus();
      if (SparkJobStatus.STARTING.equals(jobStatus)
          || SparkJobStatus.RUNNING.equals(jobStatus)) {
        return "";
      }
      // Fetches this batch's driver log lines, which are joined with newlines below.
      SessionLog sessionLog = dliClient.getRestApi().getBatchLog(getProjectId(), getJobId(),
          getAuthToken(), 0,
          BATCH_LOG_SIZE, "driver", 0);
      logs = sessionLog.getLog();
    } catch (ApiException | DLIException e) {
      LOG.warn(getJobId() + " can't get log", e);
      return "";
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

  /**
   * Returns -1 for DEAD, ERROR or UNKNOWN. Returns 0 as soon as the job is SUCCESS, RUNNING, BUSY
   * or IDLE. Any other state is polled again every 5 seconds; once timeoutNs has passed, -1.
   */
  @Override
  public int waitFor() throws InterruptedException {
    try {
      // The deadline is measured from this call, not from submission.
      long currentTime = System.nanoTime();
      while (true) {
        //获取作业当前状态
        SparkJobStatus jobStatus = this.getStatus();
        LOG.info("BatchJob(" + this.getJobId() + ") Status: " + jobStatus);
        if (SparkJobStatus.DEAD.equals(jobStatus)
            || SparkJobStatus.ERROR.equals(jobStatus)
            || SparkJobStatus.UNKNOWN.equals(jobStatus)) {
          //失败的作业状态按失败处理
          return -1;
        }
        if (SparkJobStatus.SUCCESS.equals(jobStatus)
            || SparkJobStatus.RUNNING.equals(jobStatus)
            || SparkJobStatus.BUSY.equals(jobStatus)
            || SparkJobStatus.IDLE.equals(jobStatus)) {
          //正常启动的作业，状态应该和RUNNING等价处理
          break;
        }
        //其他状态继续轮询
        if (System.nanoTime() - currentTime < timeoutNs) {
          Thread.sleep(JOB_STATUS_RETRY_TIME);
        } else {
          return -1;
        }
      }
      LOG.info("BatchJob(" + this.getJobId() + ") already running");
      return 0;
    } catch (InterruptedException ie) {
      // An interrupt is rethrown unchanged so ChildProcess's monitor can catch it and delete the
      // job.
      throw ie;
    } catch (Throwable e) {
      throw Utils.propagate(e);
    }
  }

  @Override
  public int exitValue() {
    SparkJobStatus jobStatus = SparkJobStatus.UNKNOWN;
    try {
      jobStatus = this.getStatus();
    } catch (Throwable e) {
      throw Utils.propagate(e);
    }

    // Only DEAD, ERROR and SUCCESS count as exited; any other status, including a running job,
    // throws, as Process.exitValue does for a live process.
    if (SparkJobStatus.DEAD.equals(jobStatus)
        || SparkJobStatus.ERROR.equals(jobStatus)) {
      return -1;
    } else if (SparkJobStatus.SUCCESS.equals(jobStatus)) {
      return 0;
    }
    throw new IllegalThreadStateException("process hasn't exited");
  }

  @Override
  public void destroy() {
    try {
      dliClient.getRestApi().delBatch(getProjectId(), getJobId(), getAuthToken());
    } catch (Throwable e) {
      throw Utils.propagate(e);
    }
  }

  /**
   * An ApiException from the REST call is rewrapped as a DLIException that keeps its message, code
   * and response body.
   */
  public SparkJobStatus getStatus() throws DLIException {
    try {
      SessionState state = dliClient.getRestApi().getBatchState(getProjectId(),
          getJobId(), getAuthToken());
      return convertSessionState(state.getState());
    } catch (ApiException e) {
      throw new DLIException(e.getMessage(), e.getCode(), e.getResponseBody());
    }
  }

  String getAuthToken() throws DLIException {
    return dliClient.getAuthToken();
  }

  /**
   * Matches case-insensitively; any unrecognized string yields null, which waitFor keeps polling
   * on.
   */
  SparkJobStatus convertSessionState(String state) {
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
      return null;
    }
  }
}
