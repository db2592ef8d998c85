/*
 * Starts a Livy remote driver as a DLI batch job and resolves a promise with the address the
 * driver reports back over RPC. The constructor first registers a fresh client id and secret with
 * the shared RPC server and writes them into the RSC configuration. It then reshapes the jar,
 * archive and pyFiles settings and submits the job through ChildProcess, whose daemon thread
 * watches the job's state. The driver's RemoteDriverAddress message completes the promise with
 * success; the handshake timeout or a failed job state completes it with failure, and only the
 * first outcome counts.
 */
package org.apache.livy.rsc;

import static org.apache.livy.rsc.RSCConf.Entry.*;

import com.google.common.net.InetAddresses;
import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobStatus;
import com.huawei.dli.sdk.exception.DLIException;

import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.livy.rsc.driver.RSCDriverBootstrapper;
import org.apache.livy.rsc.rpc.Rpc;
import org.apache.livy.rsc.rpc.RpcDispatcher;
import org.apache.livy.rsc.rpc.RpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the remote driver as a DLI batch job and waits for it to register
 * its connection info with the RPC server.
 */
public class DliContextLauncher implements ContextLauncher.DriverProcessFactory {
  private static final Logger LOG = LoggerFactory.getLogger(DliContextLauncher.class);
  /**
   * Shared by every launcher so each monitor thread gets a distinct name suffix.
   */
  private static final AtomicInteger CHILD_IDS = new AtomicInteger();
  private static final String SPARK_JARS_KEY = "spark.jars";
  private static final String SPARK_ARCHIVES_KEY = "spark.yarn.dist.archives";

  /**
   * Completed once: success from RegistrationHandler, failure from connectTimeout, the monitor
   * thread or its uncaught-exception handler.
   */
  private final Promise<ContextInfo> promise;
  private final ScheduledFuture<?> timeout;
  private final String clientId;
  private final String secret;
  private final ChildProcess child;
  private final RSCConf conf;
  private final RSCClientFactory factory;

  @Override
  public DriverProcessInfo getDriverProcessInfo() {
    // Hands out the DliProcess view of the submitted job, not the ChildProcess wrapper.
    return new DriverProcessInfo(promise, child.child);
  }

  public DliContextLauncher(RSCClientFactory factory, RSCConf conf) throws IOException {
    // Created on one of the RPC server's event loops, which is also where the timeout task is
    // scheduled.
    this.promise = factory.getServer().getEventLoopGroup().next().newPromise();

    this.clientId = UUID.randomUUID().toString();
    this.secret = factory.getServer().createSecret();
    this.conf = conf;
    this.factory = factory;

    final RegistrationHandler handler = new RegistrationHandler();
    try {
      // Registration comes before the job is submitted, so the credentials already exist when the
      // driver connects back.
      factory.getServer().registerClient(clientId, secret, handler);
      String address = conf.get(LAUNCHER_ADDRESS);
      // A blank or missing configured address falls back to the RPC server's own address.
      if (address == null || address.trim().isEmpty()) {
        address = factory.getServer().getAddress();
      }
      // Written before startDriver so they are part of the configuration it turns into the job's
      // Spark settings.
      conf.set(LAUNCHER_ADDRESS, address);
      conf.set(LAUNCHER_PORT, factory.getServer().getPort());
      conf.set(CLIENT_ID, clientId);
      conf.set(CLIENT_SECRET, secret);

      // Any failure of the promise kills the DLI job; child is read when the listener runs and is
      // null if the failure comes before startDriver returns.
      Utils.addListener(promise, new FutureListener<ContextInfo>() {

        @Override
        public void onFailure(Throwable error) throws Exception {
          if (child != null) {
            child.kill();
          }
        }

      });

      this.child = startDriver(conf, promise);
      final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
          connectTimeout(handler);
        }

      };
      // The timer starts only after submission; if no driver has registered within
      // RPC_CLIENT_HANDSHAKE_TIMEOUT, connectTimeout fails the promise and kills the job.
      this.timeout = factory.getServer().getEventLoopGroup().schedule(timeoutTask,
          conf.getTimeAsMs(RPC_CLIENT_HANDSHAKE_TIMEOUT), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // Undoes the registration and kills any child that was started, then rethrows unchecked.
      dispose(true);
      throw Utils.propagate(e);
    }
  }

  private void connectTimeout(RegistrationHandler handler) {
    // tryFailure returns false when the driver already registered or another failure won; the RPC
    // connection is closed only when this call decided the outcome.
    if (promise.tryFailure(new TimeoutException("Timed out waiting for context to start."))) {
      handler.dispose();
    }
    dispose(true);
  }

  /**
   * With forceKill the job is deleted and the monitor thread awaited; without it only the thread
   * is awaited and the job keeps running. unref sits in finally so the factory reference is
   * released even if killing throws.
   */
  private void dispose(boolean forceKill) {
    factory.getServer().unregisterClient(clientId);
    try {
      if (child != null) {
        if (forceKill) {
          child.kill();
        } else {
          child.detach();
        }
      }
    } finally {
      factory.unref();
    }
  }

  private static ChildProcess startDriver(RSCConf conf, Promise<?> promise) throws IOException {
    // The Livy jars are prepended before setDliJar runs, so when no user file is set the first
    // Livy jar becomes the DLI main file. Example: LIVY_JARS "a.jar,b.jar" and spark.jars "c.jar"
    // give spark.jars "a.jar,b.jar,c.jar", then user file "a.jar" and spark.jars "b.jar,c.jar".
    String livyJars = conf.get(LIVY_JARS);
    // prepend the livy jars to spark.jars
    merge(conf, SPARK_JARS_KEY, livyJars, ",");

    // r package will become spark.yarn.dist.archives, pyspark archives will be spark.submit.pyFiles
    // add the sparkr package to the archives
    merge(conf, SPARK_ARCHIVES_KEY, conf.get(SPARKR_PACKAGE), ",");

    // add the python lib archives to the python files
    merge(conf, "spark.submit.pyFiles", conf.get(PYSPARK_ARCHIVES), ",");
    // set the driver main class
    conf.set("spark.dli.user.className", RSCDriverBootstrapper.class.getName());

    // set dli user file
    setDliJar(conf);

    // get dli config
    Map<String, String> sparkConf = DliUtils.getSparkConf(conf);
    // The batch job is submitted inside this constructor.
    return new ChildProcess(conf, sparkConf, promise);
  }

  private static void merge(RSCConf conf, String key, String livyConf, String sep) {
    // Puts livyConf in front of the current value; for example "x.zip" and "y.zip" with "," give
    // "x.zip,y.zip".
    String confValue = Utils.join(Arrays.asList(livyConf, conf.get(key)), sep);
    conf.set(key, confValue);
  }

  private static void setDliJar(RSCConf conf) {
    String jars = conf.get(SPARK_JARS_KEY);
    // Nothing changes when spark.jars is empty or the user already chose spark.dli.user.file.
    if (jars == null || jars.length() == 0) {
      return;
    }
    // get dli spark user file
    String file = conf.get("spark.dli.user.file");
    if (file == null || file.length() == 0) {
      // set the first jar as the dli user file
      List<String> jarsList = Arrays.asList(jars.split(","));
      conf.set("spark.dli.user.file", jarsList.get(0));
      // remove the first jar from spark.jars
      String confValue = Utils.join(jarsList.subList(1, jarsList.size()), ",");
      conf.set(SPARK_JARS_KEY, confValue);
    }
  }

  /**
   * Receives the remote driver's connection info. It implements ClientCallback
   * so that it can be registered with the RpcServer instance.
   */
  private class RegistrationHandler extends BaseProtocol implements RpcServer.ClientCallback {

    volatile RemoteDriverAddress driverAddress;
    /**
     * The driver's RPC connection, kept so dispose can close it; null until a driver connects.
     */
    private Rpc client;

    @Override
    public RpcDispatcher onNewClient(Rpc client) {
      LOG.debug("New RPC client connected from {}.", client.getChannel());
      this.client = client;
      return this;
    }

    @Override
    public void onSaslComplete(Rpc client) {

    }

    void dispose() {
      if (client != null) {
        client.close();
      }
    }

    private void handle(ChannelHandlerContext ctx, RemoteDriverAddress msg) {
      InetAddress inetAddress;
      try {
        inetAddress = InetAddresses.forString(msg.host);
      } catch (IllegalArgumentException e) {
        LOG.debug("Remote driver host parsing exception.", e);
        inetAddress = null;
      }

      ContextInfo info;
      if (inetAddress == null || inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()
          || inetAddress.isLinkLocalAddress()) {
        InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
        String ip = insocket.getAddress().getHostAddress();
        info = new ContextInfo(ip, msg.port, clientId, secret);
      } else {
        info = new ContextInfo(msg.host, msg.port, clientId, secret);
      }

      // Do not overwrite an error if it was set.
      if (promise.trySuccess(info)) {
        // Cancelling stops connectTimeout from later failing the promise and killing the job.
        timeout.cancel(true);
        LOG.debug("Received driver info for client {}: {}/{}.", client.getChannel(), msg.host,
            msg.port);
      } else {
        LOG.warn("Connection established but promise is already finalized.");
      }

      // Cleanup runs later on the channel's executor, after this handler returns; dispose(false)
      // only detaches, so the driver job keeps running.
      ctx.executor().submit(new Runnable() {
        @Override
        public void run() {
          dispose();
          DliContextLauncher.this.dispose(false);
        }
      });
    }

  }

  /**
   * Tracks the DLI batch job running the driver and watches its state from a
   * daemon monitor thread.
   */
  private static class ChildProcess {

    private final RSCConf conf;
    private final Promise<?> promise;
    private final Thread monitor;
    /**
     * Both are set once in the constructor after submission and are then read by the monitor
     * thread and killJob.
     */
    private DliProcess child = null;
    private BatchJob job = null;

    public ChildProcess(RSCConf conf, Map<String, String> sparkConf, Promise<?> promise) {
      final int childId = CHILD_IDS.incrementAndGet();
      this.conf = conf;
      this.promise = promise;
      String uiBaseAddress = null;
      try {
        LOG.trace("spark config: " + sparkConf);
        String webUItemplateKey = "spark.dli.user.uiBaseAddress";
        // A value in the Spark config takes precedence over the RSC config.
        uiBaseAddress = sparkConf.getOrDefault(webUItemplateKey,
            conf.get(webUItemplateKey));

        DLIClient dliClient = DliUtils.getDliClient(sparkConf);
        job = DliUtils.getDliBatchJob(sparkConf, dliClient);
        job.asyncSubmit();
        child = new DliProcess(job.getJobId(), dliClient, sparkConf, uiBaseAddress);
      } catch (Throwable err) {
        // A submission error is rethrown before any monitor thread exists.
        throw Utils.propagate(err);
      }

      final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
          try {
            RSCClientFactory.childProcesses().incrementAndGet();
            // waitFor blocks until the job is running, terminal or past its submit timeout. A
            // negative code fails the promise with the job log, while 0 leaves the outcome to the
            // registration handler and ends this thread.
            int exitCode = child.waitFor();
            if (exitCode < 0) {
              String logs = child.getJobLog();
              fail(new DLIException("BatchJob(" + job.getJobId() + ") is Failed with the logs: " + logs));
            }
          } catch (InterruptedException ie) {
            LOG.warn("Waiting thread interrupted, killing child process.");
            // Clears the interrupt flag so a retry sleep in getStatus, called by killJob, does not
            // throw at once.
            Thread.interrupted();
            killJob();
          } catch (Throwable t) {
            // Errors such as the submit TimeoutException reach the uncaught-exception handler,
            // which fails the promise.
            throw Utils.propagate(t);
          } finally {
            RSCClientFactory.childProcesses().decrementAndGet();
          }
        }
      };
      this.monitor = monitor(monitorTask, childId);
    }

    private void fail(Throwable error) {
      promise.tryFailure(error);
    }

    /**
     * Deletes only jobs that are queued or active. Terminal, shutting_down and unmapped (UNKNOWN)
     * states are left alone.
     */
    private void killJob() {
      if (job != null && child != null) {
        try {
          // getStatus retries API errors per the configured limits; any error here propagates
          // unchecked.
          SparkJobStatus jobStatus = child.getStatus();
          if (SparkJobStatus.NOT_STARTED == jobStatus
                  || SparkJobStatus.STARTING == jobStatus
                  || SparkJobStatus.IDLE == jobStatus
                  || SparkJobStatus.BUSY == jobStatus
                  || SparkJobStatus.RUNNING == jobStatus) {
            job.delBatch();
          }
        } catch (Throwable t) {
          throw Utils.propagate(t);
        }
      }
    }

    public void kill() {
      // Deletes the job first, then interrupts the monitor so a sleep in waitFor ends, then waits
      // up to CLIENT_SHUTDOWN_TIMEOUT for the thread.
      killJob();
      monitor.interrupt();
      detach();
      if (!monitor.isAlive()) {
        return;
      }
      if (monitor.isAlive()) {
        LOG.warn("Timed out shutting down remote driver, interrupting...");
        monitor.interrupt();
      }
    }

    public void detach() {
      try {
        // Only waits for the monitor thread and leaves the job alone; an interrupt of the calling
        // thread ends the wait early.
        monitor.join(conf.getTimeAsMs(CLIENT_SHUTDOWN_TIMEOUT));
      } catch (InterruptedException ie) {
        LOG.debug("Interrupted before driver thread was finished.");
      }
    }

    private Thread monitor(Runnable task, int childId) {
      Thread thread = new Thread(task);
      // Daemon, so a monitor still polling does not keep the JVM alive; the handler below turns
      // any escaped exception into a promise failure.
      thread.setDaemon(true);
      thread.setName("ContextLauncher-" + childId);
      thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
          LOG.warn("Child task threw exception.", e);
          fail(e);
        }
      });
      thread.start();
      return thread;
    }

  }
}
