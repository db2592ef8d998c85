/*
 * Launches a Livy remote Spark context as a DLI batch job and waits for the driver to call back
 * over RPC. The constructor registers a client id and secret with the factory's RPC server, writes
 * the callback address into the configuration, submits the job through ChildProcess, and schedules
 * a handshake timeout. When the driver sends its address, RegistrationHandler completes the shared
 * promise, cancels the timeout and detaches. Failure or timeout kills the job instead. The promise
 * and the DliProcess behind it are exposed through getDriverProcessInfo.
 */
package org.apache.livy.rsc;

import com.google.common.net.InetAddresses;
import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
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

import org.apache.livy.rsc.RSCConf.Entry;
import org.apache.livy.rsc.driver.RSCDriverBootstrapper;
import org.apache.livy.rsc.rpc.Rpc;
import org.apache.livy.rsc.rpc.RpcDispatcher;
import org.apache.livy.rsc.rpc.RpcServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliContextLauncher implements ContextLauncher.DriverProcessFactory {

  private static final Logger LOG = LoggerFactory.getLogger(DliContextLauncher.class);

  /**
   * Process-wide counter that gives each ChildProcess a distinct number for its monitor thread
   * name.
   */
  private static final AtomicInteger CHILD_IDS = new AtomicInteger();

  private static final String SPARK_JARS_KEY = "spark.jars";

  private static final String SPARK_ARCHIVES_KEY = "spark.yarn.dist.archives";


  /**
   * Completed with the driver's ContextInfo by RegistrationHandler, or failed by the timeout task
   * or by the monitor thread; it is created from the RPC server's event loop, so its listeners are
   * notified there.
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
    // child.child is the DliProcess that wraps the submitted batch job.
    return new DriverProcessInfo(promise, child.child);
  }
  public DliContextLauncher(RSCClientFactory factory, RSCConf conf) throws IOException {
    this.promise = factory.getServer().getEventLoopGroup().next().newPromise();
    this.clientId = UUID.randomUUID().toString();
    this.secret = factory.getServer().createSecret();
    this.conf = conf;
    this.factory = factory;

    final RegistrationHandler handler = new RegistrationHandler();
    try {
      // Registering before the job is submitted means the server already knows this client id and
      // secret when the driver connects back.
      factory.getServer().registerClient(clientId, secret, handler);
      String address = conf.get(Entry.LAUNCHER_ADDRESS);
      // 优先使用配置的地址。
      if (address == null || address.trim().isEmpty()) {
        address = factory.getServer().getAddress();
      }
      // The chosen address, port, client id and secret are written into conf before startDriver,
      // so they are part of the configuration handed to DliUtils.getSparkConf.
      conf.set(Entry.LAUNCHER_ADDRESS, address);
      conf.set(Entry.LAUNCHER_PORT, factory.getServer().getPort());
      conf.set(Entry.CLIENT_ID, clientId);
      conf.set(Entry.CLIENT_SECRET, secret);

      // Any failure of the promise, whether from the timeout or from a failed job, deletes the job
      // and stops the monitor thread through child.kill().
      Utils.addListener(promise, new FutureListener<ContextInfo>() {
        @Override
        public void onFailure(Throwable error) throws Exception {
          if (child != null) {
            child.kill();
          }
        }
      });

      this.child = startDriver(conf, promise);

      Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
          connectTimeout(handler);
        }
      };
      // If no driver address arrives within the handshake timeout, connectTimeout fails the
      // promise and kills the job.
      this.timeout = factory.getServer().getEventLoopGroup().schedule(timeoutTask, conf.getTimeAsMs(
          Entry.RPC_CLIENT_HANDSHAKE_TIMEOUT), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      // A failure during setup unregisters the client, kills a job that was already started and
      // releases the factory reference before rethrowing.
      dispose(true);
      throw Utils.propagate(e);
    }
  }

  /**
   * Runs on the event loop when the handshake timeout fires. The RPC client is closed only when
   * this call wins the promise, so a driver that already succeeded keeps its connection;
   * dispose(true) still runs in both cases.
   */
  private void connectTimeout(RegistrationHandler handler) {
    if (promise.tryFailure(new TimeoutException("Timed out waiting for context to start."))) {
      // Close the client to avoid being notified of a valid connection later.
      handler.dispose();
    }
    dispose(true);
  }

  /**
   * Clean up/shutdown state associated with the Context this LivyClient
   * represents.
   *
   * @param forceKill If set, force kill the driver.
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
      // unref sits in finally so the factory reference is released even when kill or detach
      // throws.
      factory.unref();
    }
  }

  /**
   * Rewrites conf into a DLI batch submission. Livy's jars, the SparkR package and the PySpark
   * archives are prepended to their Spark keys, and the driver class is set to
   * RSCDriverBootstrapper. The main jar is then picked before the Spark conf map is built and the
   * job is submitted.
   */
  private static ChildProcess startDriver(final RSCConf conf, Promise<?> promise)
      throws IOException {
    String livyJars = conf.get(Entry.LIVY_JARS);
    merge(conf, SPARK_JARS_KEY, livyJars, ",");

    merge(conf, SPARK_ARCHIVES_KEY, conf.get(Entry.SPARKR_PACKAGE), ",");
    merge(conf, "spark.submit.pyFiles", conf.get(Entry.PYSPARK_ARCHIVES), ",");

    conf.set("spark.dli.user.className", RSCDriverBootstrapper.class.getName());

    setDliJar(conf);

    Map<String, String> sparkConf = DliUtils.getSparkConf(conf);

    return new ChildProcess(conf, sparkConf, promise);
  }

  /**
   * Prepends livyConf to the current value of key, joined with sep; for example, livyConf "a.jar"
   * and an existing spark.jars of "b.jar" give "a.jar,b.jar".
   */
  private static void merge(RSCConf conf, String key, String livyConf, String sep) {
    String confValue = Utils.join(Arrays.asList(livyConf, conf.get(key)), sep);
    conf.set(key, confValue);
  }

  /**
   * When no main file is set, spark.jars is split: the first jar becomes spark.dli.user.file and
   * the rest stay as dependencies. For "a.jar,b.jar,c.jar" the file is a.jar and spark.jars
   * becomes "b.jar,c.jar". An existing spark.dli.user.file, or an empty spark.jars, leaves conf
   * unchanged.
   */
  private static void setDliJar(RSCConf conf) {
    String jars = conf.get(SPARK_JARS_KEY);
    if (jars == null || jars.length() == 0) {
      return;
    }
    String file = conf.get("spark.dli.user.file");
    if (file == null || file.length() == 0) {
      List<String> listJars = Arrays.asList(jars.split(","));
      conf.set("spark.dli.user.file", listJars.get(0));
      // 剩余jar作为依赖jar
      String confValue = Utils.join(listJars.subList(1, listJars.size()), ",");
      conf.set(SPARK_JARS_KEY, confValue);
    }
  }

  /**
   * Server-side callback for this launcher's client id: it records the connected Rpc and serves as
   * its dispatcher, receiving the driver's RemoteDriverAddress in handle.
   */
  private class RegistrationHandler extends BaseProtocol implements RpcServer.ClientCallback {
    volatile RemoteDriverAddress driverAddress;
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

    /**
     * Does nothing when no client has connected yet.
     */
    void dispose() {
      if (client != null) {
        client.close();
      }
    }

    private void handle(ChannelHandlerContext ctx, RemoteDriverAddress msg) {
      InetAddress inetAddress;
      try {
        // InetAddresses.forString accepts only IP literals, so a hostname throws here. It is then
        // treated as unusable, like wildcard, loopback and link-local addresses.
        inetAddress = InetAddresses.forString(msg.host);
      } catch (IllegalArgumentException e) {
        LOG.debug("Remote driver host parsing exception.", e);
        inetAddress = null;
      }

      final ContextInfo info;
      if (inetAddress == null
          || inetAddress.isAnyLocalAddress()
          || inetAddress.isLoopbackAddress()
          || inetAddress.isLinkLocalAddress()) {
        // The host received from the driver is not reachable from the Livy server. In that
        // case, instead find the address of the remote client from the RPC channel and use
        // that with the given port number.
        InetSocketAddress insocket = (InetSocketAddress) ctx.channel().remoteAddress();
        String ip = insocket.getAddress().getHostAddress();
        info = new ContextInfo(ip, msg.port,
                DliContextLauncher.this.clientId, DliContextLauncher.this.secret);
      } else {
        info = new ContextInfo(msg.host, msg.port,
                DliContextLauncher.this.clientId, DliContextLauncher.this.secret);
      }

      // Only the first completion counts: if the timeout already failed the promise, this info is
      // dropped and a warning is logged.
      if (promise.trySuccess(info)) {
        timeout.cancel(true);
        LOG.debug("Received driver info for client {}: {}/{}.",
                client.getChannel(), msg.host, msg.port);
      } else {
        LOG.warn("Connection established but promise is already finalized.");
      }

      // 在事件循环中异步关闭连接并释放资源
      ctx.executor().submit(new Runnable() {
        @Override
        public void run() {
          RegistrationHandler.this.dispose();
          DliContextLauncher.this.dispose(false);
        }
      });
    }
  }

  /**
   * Owns the submitted batch job and a daemon monitor thread that waits for the job to reach a
   * running or failed state.
   */
  private static class ChildProcess {

    private final RSCConf conf;
    private final Promise<?> promise;
    private final Thread monitor;
    private DliProcess child = null;
    private BatchJob job = null;
    private DLIClient dliClient = null;

    public ChildProcess(RSCConf conf, Map<String, String> sparkConf, Promise<?> promise)  {
      final int childId = CHILD_IDS.incrementAndGet();
      this.conf = conf;
      this.promise = promise;
      try {
        LOG.trace("spark config: " + sparkConf);
        String uiBaseAddrKey = "spark.dli.user.uiBaseAddress";
        // A UI base address in the Spark conf takes precedence over the same key in conf.
        String uiBaseAddr = sparkConf.getOrDefault(uiBaseAddrKey, conf.get(uiBaseAddrKey));
        String submitTimeoutMs =
            sparkConf.getOrDefault("spark.dli.user.submitTimeoutMs",
                DliUtils.SUBMIT_TIMEOUT_DEFAULT);
        dliClient = DliUtils.getDliClient(sparkConf);
        job = DliUtils.getDliBatchJob(sparkConf, dliClient);
        // Submission is asynchronous; DliProcess then polls the job's state and gives up after the
        // submit timeout, which is converted here from milliseconds to nanoseconds.
        job.asyncSubmit();
        child = new DliProcess(job.getJobId(), dliClient, uiBaseAddr,
            TimeUnit.MILLISECONDS.toNanos(Long.parseLong(submitTimeoutMs)));
      } catch (Throwable e) {
        throw Utils.propagate(e);
      }
      Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
          try {
            // Counts this monitor among live child processes while it runs; the finally block
            // undoes the count.
            RSCClientFactory.childProcesses().incrementAndGet();
            int exitCode = child.waitFor();
            // A negative exit code means the job died, errored, reported UNKNOWN or did not start
            // within the submit timeout; its driver log is attached to the failure.
            if (exitCode < 0)  {
              String logs = child.getJobLog();
              //fail promise when got dead/error state
              ChildProcess.this.fail(new DLIException(
                      "BatchJob(" + job.getJobId() + ") is Failed with the logs: " + logs));
            }
          } catch (InterruptedException ie) {
            // An interrupt comes from kill(); the interrupt flag is cleared and the batch job is
            // deleted.
            LOG.warn("Waiting thread interrupted, killing child process.");
            Thread.interrupted();
            killJob();
          } catch (Throwable e) {
            // Other errors escape the thread and reach the uncaught-exception handler, which fails
            // the promise.
            throw Utils.propagate(e);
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

    private void killJob() {
      if (job != null) {
        try {
          job.delBatch();
        } catch (Throwable e) {
          throw Utils.propagate(e);
        }
      }
    }

    /**
     * Deletes the batch first, then interrupts the monitor and waits up to the client shutdown
     * timeout for it to end.
     */
    public void kill() {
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
      // monitor会进行阻塞，检测子进程状态变化
      try {
        // join returns once the monitor ends or CLIENT_SHUTDOWN_TIMEOUT passes; the job itself is
        // not touched here.
        monitor.join(conf.getTimeAsMs(Entry.CLIENT_SHUTDOWN_TIMEOUT));
      } catch (InterruptedException ie) {
        LOG.debug("Interrupted before driver thread was finished.");
      }
    }

    private Thread monitor(Runnable task, int childId) {
      Thread thread = new Thread(task);
      // Daemon, so a monitor that is still polling does not keep the JVM alive.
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
