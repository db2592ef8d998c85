// Launches a driver through DliContextLauncher on the DLI service stand-in, prints its
// ContextInfo and ends the batch. Run it as a source file; see the README.

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.livy.rsc.ContextInfo;
import org.apache.livy.rsc.DliContextLauncher;
import org.apache.livy.rsc.DriverProcessInfo;
import org.apache.livy.rsc.RSCClientFactory;
import org.apache.livy.rsc.RSCConf;
import org.apache.livy.rsc.driver.RSCDriverBootstrapper;

public class LaunchDriver {

  public static void main(String[] args) throws Exception {
    // Code location of the driver classes; listed first in LIVY_JARS, it becomes the DLI user
    // file, with the class path entries left as dependency jars.
    String rscClasses = new File(RSCDriverBootstrapper.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI()).getPath();
    // Only the endpoint comes from the command line, and the class path separator is replaced by
    // commas, so "a.jar:b.jar" becomes "a.jar,b.jar" on Unix.
    RSCConf conf = new RSCConf()
        .set("spark.dli.user.dliEndPoint", args[0])
        .set("spark.dli.user.projectId", "project")
        .set("spark.dli.user.access.key", "ak")
        .set("spark.dli.user.secret.key", "sk")
        .set("spark.dli.user.queueName", "queue")
        .set(RSCConf.Entry.LIVY_JARS, rscClasses + ","
            + System.getProperty("java.class.path").replace(File.pathSeparator, ","));
    // Construction registers the client and submits the batch job before returning.
    DriverProcessInfo driver =
        new DliContextLauncher(new RSCClientFactory().ref(), conf).getDriverProcessInfo();
    // Waits at most two minutes for the driver to register; a failed promise surfaces here as an
    // exception.
    ContextInfo info = driver.contextInfo.get(2, TimeUnit.MINUTES);
    System.out.println("ContextInfo: driver at " + info.remoteAddress + ":" + info.remotePort
        + ", client id " + info.clientId);
    driver.driverProcess.destroy();
    // Throws IllegalThreadStateException unless the job state is DEAD, ERROR or SUCCESS.
    System.out.println("Batch ended; exit value " + driver.driverProcess.exitValue());
  }
}
