/*
 * Builds DLI batch jobs and DLI SDK clients from a flat Spark-style key/value configuration.
 * getDliBatchJob copies the given map and moves each recognised key onto a SparkJobInfo. It then
 * lets setCatalogName add catalog settings and strips credential and connection keys with
 * cleanUnusedConf. Whatever is left is sent as the job's Spark conf, and the named queue is looked
 * up to build the Cluster. getDliClient either refreshes an existing client's credentials in place
 * or creates a new client, reading the values from the passed map or, on request, from a
 * spark-defaults.conf file located by getSparkConf.
 */
package org.apache.livy.rsc;

import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.Cluster;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.Queue;
import com.huawei.dli.sdk.authentication.AuthenticationMode;
import com.huawei.dli.sdk.common.DLIInfo;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DliUtils {

    private static final Logger LOG = LoggerFactory.getLogger(DliUtils.class);
    public static final String SPARK_HOME_ENV = "SPARK_HOME";

    /**
     * Holds only a key name; cleanUnusedConf strips this same key, so it never reaches a submitted
     * job's conf.
     */
    public static final String UI_BASE_ADDRESS = "spark.dli.user.uiBaseAddress";

    public static final String SUBMIT_TIMEOUT = "spark.dli.user.submitTimeoutMs";
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, kept as a string to match the string-valued conf
     * map; cleanUnusedConf also removes this key.
     */
    public static final String SUBMIT_TIMEOUT_DEFAULT = String.valueOf(5 * 60 * 1000);
    public static final String API_MAX_RETRIES = "spark.dli.user.api.maxRetries";
    public static final String API_MAX_RETRIES_DEFAULT = String.valueOf(8);
    public static final String API_MAX_RETRY_WAIT_TIMES = "spark.dli.user.api.retryWaitTimeMs";
    /**
     * 1000 * 15 = 15000 ms between API retries by default.
     */
    public static final String API_MAX_RETRY_WAIT_TIMES_DEFAULT = String.valueOf(1000 * 15);

    /**
     * Each recognised key is removed as it is read, so it reaches the job only as a typed field
     * and not again in the raw conf; a null or empty value counts as absent. Integer.parseInt is
     * used for core, executor and retry counts, so a non-numeric value throws
     * NumberFormatException.
     */
    public static BatchJob getDliBatchJob(Map<String, String> sparkConf, DLIClient dliClient) throws DLIException {
        // Working on a LinkedHashMap copy leaves the caller's map untouched and keeps the
        // remaining keys in their original order.
        Map<String, String> newConf = new LinkedHashMap<>(sparkConf);
        SparkJobInfo jobInfo = new SparkJobInfo();
        // Auto recovery stays off unless spark.dli.user.autoRecovery below turns it on.
        jobInfo.setAutoRecovery(false);

        String appName = newConf.remove("spark.app.name");
        if (appName != null && appName.length() > 0) {
            jobInfo.setName(appName);
        }

        String jarString = newConf.remove("spark.jars");
        if (jarString != null && jarString.length() > 0) {
            // Splits on any run of commas and spaces, so "a.jar, b.jar" gives two entries; a
            // leading separator would still yield an empty first element.
            String[] jars = jarString.split("[, ]+");
            jobInfo.setJars(jars);
        }

        String filesString = newConf.remove("spark.files");
        if (filesString != null && filesString.length() > 0) {
            String[] files = filesString.split("[, ]+");
            jobInfo.setFiles(files);
        }

        String pyFilesString = newConf.remove("spark.submit.pyFiles");
        if (pyFilesString != null && pyFilesString.length() > 0) {
            String[] pyFiles = pyFilesString.split("[, ]+");
            jobInfo.setPyFiles(pyFiles);
        }

        String scType = newConf.remove("spark.dli.user.scType");
        if (scType != null && scType.length() > 0) {
            jobInfo.setScType(scType);
        }

        String driverCores = newConf.remove("spark.driver.cores");
        if (driverCores != null && driverCores.length() > 0) {
            jobInfo.setDriverCores(Integer.parseInt(driverCores));
        }

        String driverMemory = newConf.remove("spark.driver.memory");
        if (driverMemory != null && driverMemory.length() > 0) {
            jobInfo.setDriverMemory(driverMemory);
        }

        String executorCores = newConf.remove("spark.executor.cores");
        if (executorCores != null && executorCores.length() > 0) {
            jobInfo.setExecutorCores(Integer.parseInt(executorCores));
        }

        String executorMemory = newConf.remove("spark.executor.memory");
        if (executorMemory != null && executorMemory.length() > 0) {
            jobInfo.setExecutorMemory(executorMemory);
        }

        String numExecutors = newConf.remove("spark.executor.instances");
        if (numExecutors != null && numExecutors.length() > 0) {
            jobInfo.setNumExecutors(Integer.parseInt(numExecutors));
        }

        String modules = newConf.remove("spark.dli.user.modules");
        if (modules != null && modules.length() > 0) {
            jobInfo.setModules(modules.split("[, ]+"));
        }

        String args = newConf.remove("spark.dli.user.args");
        if (args != null && args.length() > 0) {
            // Arguments are split on newlines only, so one argument may contain spaces or commas:
            // "x y\nz" gives "x y" and "z".
            jobInfo.setArgs(args.split("\n"));
        }

        String feature = newConf.remove("spark.dli.user.feature");
        if (feature != null && feature.length() > 0) {
            jobInfo.setFeature(feature);
        }

        String className = newConf.remove("spark.dli.user.className");
        if (className != null && className.length() > 0) {
            jobInfo.setClassName(className);
        }

        String autoRecovery = newConf.remove("spark.dli.user.autoRecovery");
        if (autoRecovery != null && autoRecovery.length() > 0) {
            // Boolean.parseBoolean is true only for "true" in any case; any other non-empty value
            // sets auto recovery to false.
            jobInfo.setAutoRecovery(Boolean.parseBoolean(autoRecovery));
        }

        String maxRetryTimes = newConf.remove("spark.dli.user.maxRetryTimes");
        if (maxRetryTimes != null && maxRetryTimes.length() > 0) {
            jobInfo.setMaxRetryTimes(Integer.parseInt(maxRetryTimes));
        }

        String file = newConf.remove("spark.dli.user.file");
        if (file != null && file.length() > 0) {
            jobInfo.setFile(file);
        }

        // queueName must in newConf
        String queueName = newConf.remove("spark.dli.user.queueName");
        if (queueName != null && queueName.length() > 0) {
            // The same queue name is used again below to fetch the queue for the Cluster.
            jobInfo.setCluster_name(queueName);
        }

        String sparkVersion = newConf.remove("spark.dli.user.sparkVersion");
        if (sparkVersion != null && sparkVersion.length() > 0) {
            jobInfo.setSparkVersion(sparkVersion);
            // Tests the local feature value read earlier, because that key has already been
            // removed; a Spark version with no explicit feature gets "basic".
            if (feature == null || feature.length() == 0) {
                jobInfo.setFeature("basic");
            }
        }

        String image = newConf.remove("spark.dli.user.image");
        if (image != null && image.length() > 0) {
            jobInfo.setImage(image);
            // Runs after both the explicit feature and the "basic" default, so an image always
            // forces "custom".
            jobInfo.setFeature("custom");
        }

        // catalogName must in newConf
        setCatalogName(newConf, jobInfo);

        // clean unused configurations
        cleanUnusedConf(newConf);

        // setCatalogName has to run before cleanUnusedConf because it reads the access key, secret
        // key and project id that cleanUnusedConf deletes, and after the Spark version is set
        // because it checks that version.
        jobInfo.setConf(newConf);

        // Queue lookup happens only after the job conf is complete; a DLIException from it
        // propagates to the caller.
        Queue queue = dliClient.getQueue(queueName);
        Cluster cluster = new Cluster(queue.getQueueName(), queue.getOwner(),
                queue.getCuCount(), queue.getDescription(),
                queue.getCreateTime(), "", queue.getClient());
        return new BatchJob(cluster, jobInfo);
    }

    /**
     * Changes the given map in place. Only a catalog name equal to "dli", ignoring case, has any
     * effect; any other value is just removed. Trace: catalogVersion "v1" takes the full branch;
     * no catalogVersion with Spark version "2.4.5" also takes it; "v2", or no catalogVersion with
     * a "3." version, only enables meta access.
     */
    public static void setCatalogName(Map<String, String> sparkConf, SparkJobInfo jobInfo) {
        String catalogName = sparkConf.remove("spark.dli.user.catalogName");
        if (catalogName != null && catalogName.equalsIgnoreCase("dli")) {
            jobInfo.setCatalogName("dli");
            final String catalogVersion = sparkConf.remove("spark.dli.user.catalogVersion");
            if ("v1".equalsIgnoreCase(catalogVersion) || ((jobInfo.getSparkVersion() != null
                    && jobInfo.getSparkVersion().startsWith("2.")) && catalogVersion == null)) {
                sparkConf.put("spark.dli.metaAccess.enable", "true");
                sparkConf.put("spark.sql.session.state.builder",
                        "org.apache.spark.sql.hive.UQueryHiveACLSessionStateBuilder");
                sparkConf.put("spark.sql.catalog.class",
                        "org.apache.spark.sql.hive.UQueryHiveACLExternalCatalog");
                // Existing extensions are kept in front and the two catalog extensions appended,
                // so "x" becomes
                // "x,org.apache.spark.sql.CarbonInternalExtensions,org.apache.spark.sql.DliSparkExtension".
                String extensions = sparkConf.remove("spark.sql.extensions");
                if (extensions != null && !extensions.isEmpty()) {
                    sparkConf.put("spark.sql.extensions",
                            extensions + ",org.apache.spark.sql.CarbonInternalExtensions"
                                    + ",org.apache.spark.sql.DliSparkExtension");
                } else {
                    sparkConf.put("spark.sql.extensions",
                            "org.apache.spark.sql.CarbonInternalExtensions"
                                    + ",org.apache.spark.sql.DliSparkExtension");
                }
                sparkConf.put("spark.sql.luxor.enabled", "true");
                sparkConf.put("spark.hadoop.hive.catalog.name", "dli");

                // Credentials are read with get, not remove, so cleanUnusedConf can still strip
                // the user keys later.
                String ak = sparkConf.get("spark.dli.user.access.key");
                String sk =  sparkConf.get("spark.dli.user.secret.key");
                String projectId = sparkConf.get("spark.dli.user.projectId");
                // putIfAbsent keeps any OBS or catalog credential the user set explicitly and
                // copies the user keys only where none is set.
                sparkConf.putIfAbsent("spark.hadoop.fs.obs.access.key", ak);
                sparkConf.putIfAbsent("spark.hadoop.fs.obs.secret.key", sk);
                sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.access.key", ak);
                sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.secret.key", sk);
                sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.projectId", projectId);
            } else {
                // Any catalog version other than the v1 case enables meta access without adding
                // the catalog classes or copying credentials.
                sparkConf.put("spark.dli.metaAccess.enable", "true");
            }
        }
    }

    /**
     * Removes client-side connection, credential and submission keys so they are not passed on as
     * job conf; keys that are absent are skipped silently. The Spark version and feature are
     * already removed by getDliBatchJob, but other callers may pass maps that still hold them.
     */
    public static void cleanUnusedConf(Map<String, String> sparkConf) {
        sparkConf.remove("spark.master");
        sparkConf.remove("spark.deploy-mode");
        sparkConf.remove("spark.dli.user.access.key");
        sparkConf.remove("spark.dli.user.secret.key");
        sparkConf.remove("spark.dli.user.security.token");
        sparkConf.remove("spark.dli.user.projectId");
        sparkConf.remove("spark.dli.user.regionName");
        sparkConf.remove("spark.dli.user.dliEndPoint");
        sparkConf.remove("spark.dli.user.uiBaseAddress");
        sparkConf.remove("spark.dli.user.token");
        sparkConf.remove("spark.dli.user.sparkVersion");
        sparkConf.remove("spark.dli.user.feature");
        sparkConf.remove("spark.dli.user.submitTimeoutMs");
    }

    /**
     * The empty entry set means getSparkConf adds nothing of its own, so the credentials come only
     * from spark-defaults.conf; an unreadable file raises IOException.
     */
    public static DLIClient getDliClientFromSparkConfigFile(DLIClient oldDLIClient) throws IOException {
        return getDliClientFromMap(getSparkConf(new HashMap<String, String>().entrySet()), oldDLIClient);
    }

    /**
     * A non-empty user token takes precedence over AK/SK in both the update and the create path.
     * With an existing client, region, project and endpoint keys are ignored, and the same
     * instance is updated and returned.
     */
    public static DLIClient getDliClientFromMap(Map<String, String> sparkConf, DLIClient oldDLIClient) {
        String ak = sparkConf.get("spark.dli.user.access.key");
        String sk =  sparkConf.get("spark.dli.user.secret.key");
        String stsToken =  sparkConf.get("spark.dli.user.security.token");
        String userToken = sparkConf.get("spark.dli.user.token");


        if (oldDLIClient != null) {
            if (userToken != null && !userToken.isEmpty()) {
                // Clearing AK, SK and STS leaves the token as the only credential on the shared
                // client.
                oldDLIClient.setAccessKey(null);
                oldDLIClient.setSecretKey(null);
                oldDLIClient.setSecurityToken(null);
                oldDLIClient.setAuthToken(userToken);
            } else {
                oldDLIClient.setAccessKey(ak);
                oldDLIClient.setSecretKey(sk);
                if (stsToken != null && !stsToken.isEmpty()) {
                    oldDLIClient.setSecurityToken(stsToken);
                } else {
                    // Clears an STS token from an earlier call, so switching to permanent keys
                    // does not reuse a stale temporary token.
                    oldDLIClient.setSecurityToken(null);
                }
                oldDLIClient.setAuthToken(null);
                // Called only in the AK/SK branch and only after all credential fields have been
                // set.
                oldDLIClient.getAuthentication().updateAkSkAuth();
            }
            return oldDLIClient;
        }

        // Reached only when no client was given; a new client is built from region, project and
        // either the token or AK/SK.
        String projectId = sparkConf.get("spark.dli.user.projectId");
        String region =  sparkConf.get("spark.dli.user.regionName");
        String dliEndPoint = sparkConf.get("spark.dli.user.dliEndPoint");
        final DLIInfo dliInfo;
        if (userToken != null && !userToken.isEmpty()) {
            dliInfo = new DLIInfo(region, projectId, userToken);
        } else {
            dliInfo = new DLIInfo(region, ak, sk, projectId);
            if (stsToken != null && !stsToken.isEmpty()) {
                dliInfo.setSecurityToken(stsToken);
            }
        }
        // The server endpoint is overridden only when a non-empty value is given.
        if (dliEndPoint != null && !dliEndPoint.isEmpty()) {
            dliInfo.setServerEndPoint(dliEndPoint);
        }
        // AuthenticationMode.AKSK is passed in both the token and AK/SK cases.
        return new DLIClient(AuthenticationMode.AKSK, dliInfo);
    }

    public static DLIClient getDliClient(Map<String, String> sparkConf) throws IOException {
        return getDliClient(sparkConf, null);
    }

    /**
     * Only the value "true", in any case, switches to the config file; the passed map then
     * supplies no credentials at all.
     */
    public static DLIClient getDliClient(Map<String, String> sparkConf,
                                         DLIClient oldDLIClient) throws IOException {
        String updateAuthFromSparkConfigFile =
                sparkConf.get("spark.dli.user.updateAuthFromSparkConfigFile");
        if ("true".equalsIgnoreCase(updateAuthFromSparkConfigFile)) {
            // if use from sparkConfigFile, each sql or batch will update authentication
            LOG.debug("use updateAuthFromSparkConfigFile");
            return getDliClientFromSparkConfigFile(oldDLIClient);
        } else {
            return getDliClientFromMap(sparkConf, oldDLIClient);
        }

    }

    /**
     * The file supplies base values and the given entries override them. The directory is taken
     * from the first of SPARK_CONF_DIR, SPARK_HOME/conf, LIVY_CONF_DIR and LIVY_HOME/conf whose
     * variable is set. If spark-defaults.conf is missing there, no other directory is tried and
     * only the given entries are returned.
     */
    public static Map<String, String> getSparkConf(Iterable<Map.Entry<String, String>> conf) throws IOException {
        Map<String, String> confView = new LinkedHashMap<String, String>();

        String confDir = System.getenv("SPARK_CONF_DIR");
        if (confDir == null && System.getenv(DliUtils.SPARK_HOME_ENV) != null) {
            confDir = System.getenv(DliUtils.SPARK_HOME_ENV) + File.separator + "conf";
        }
        if (confDir == null && System.getenv("LIVY_CONF_DIR") != null) {
            confDir = System.getenv("LIVY_CONF_DIR");
        }
        if (confDir == null && System.getenv("LIVY_HOME") != null) {
            confDir = System.getenv("LIVY_HOME") + File.separator + "conf";
        }
        if (confDir != null) {
            File sparkDefaults = new File(confDir + File.separator + "spark-defaults.conf");
            if (sparkDefaults.isFile()) {
                Properties sparkConf = new Properties();
                // try-with-resources closes the stream even when load throws; a read error
                // propagates as IOException.
                try (Reader r = new InputStreamReader(new FileInputStream(sparkDefaults),
                        StandardCharsets.UTF_8)) {
                    sparkConf.load(r);
                }
                for (String key: sparkConf.stringPropertyNames()) {
                    if (!confView.containsKey(key)) {
                        confView.put(key, sparkConf.getProperty(key));
                    }
                }
            }
        }

        for (Map.Entry<String, String> e : conf) {
            String key = e.getKey();
            // Keys outside the spark namespace are prefixed, so "foo" becomes
            // "spark.__livy__.foo".
            if (!key.startsWith("spark.")) {
                key = "spark.__livy__." + key;
            }
            // the Livy jars entry is not passed on
            if (!key.equals(RSCConf.Entry.LIVY_JARS.key())) {
                // A later entry with the same key replaces an earlier one, including a value
                // loaded from the file.
                confView.put(key, e.getValue());
            }
        }
        return confView;
    }


}
