/*
 * Runs DliContextLauncher against the DLI service from DliTestBase. One test checks that a
 * submitted driver reports its connection info back. The other checks that a job which fails to
 * start fails the context promise with its job log. launcherConf adds LIVY_JARS to the account
 * settings, so the driver bootstrapper and the test classpath reach the job.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import com.huawei.dli.sdk.exception.DLIException;

import java.io.File;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.livy.rsc.driver.RSCDriverBootstrapper;
import org.junit.jupiter.api.Test;

class DliContextLauncherTest extends DliTestBase {

  private static RSCConf launcherConf() throws Exception {
    RSCConf conf = new RSCConf();
    for (Map.Entry<String, String> e : account().entrySet()) {
      conf.set(e.getKey(), e.getValue());
    }
    // The location holding RSCDriverBootstrapper goes first in the list, so it becomes the job's
    // user file when none is set.
    String rscClasses = new File(RSCDriverBootstrapper.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getPath();
    // The classpath becomes a comma list, e.g. "a.jar:b.jar" on Unix gives "a.jar,b.jar".
    String runtimeJars = System.getProperty("java.class.path").replace(File.pathSeparator, ",");
    return conf.set(RSCConf.Entry.LIVY_JARS, rscClasses + "," + runtimeJars);
  }

  @Test
  void launchesTheDriverAndCompletesWithItsContextInfo() throws Exception {
    RSCConf conf = launcherConf();
    DriverProcessInfo driver =
        new DliContextLauncher(new RSCClientFactory().ref(), conf).getDriverProcessInfo();
    // The two-minute bound makes a driver that never registers fail the test instead of hanging
    // it.
    ContextInfo info = driver.contextInfo.get(2, TimeUnit.MINUTES);
    assertEquals(conf.get(RSCConf.Entry.CLIENT_ID), info.clientId);
    assertEquals(conf.get(RSCConf.Entry.CLIENT_SECRET), info.secret);
    // Opening a socket shows that the reported address and port accept connections.
    new Socket(info.remoteAddress, info.remotePort).close();

    driver.driverProcess.destroy();
    // Once the batch is deleted, it reads as ended with -1.
    assertEquals(-1, driver.driverProcess.exitValue());
  }

  @Test
  void failsWithTheJobLogWhenTheJobFails() throws Exception {
    // A missing user file keeps the job from starting, and the launcher turns that into a
    // DLIException carrying the job log.
    RSCConf conf = launcherConf().set("spark.dli.user.file", "/missing/driver.jar");
    DriverProcessInfo driver =
        new DliContextLauncher(new RSCClientFactory().ref(), conf).getDriverProcessInfo();
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> driver.contextInfo.get(1, TimeUnit.MINUTES));
    assertInstanceOf(DLIException.class, e.getCause());
    assertTrue(e.getCause().getMessage().contains("File /missing/driver.jar does not exist."),
        e.getCause().getMessage());
  }
}
