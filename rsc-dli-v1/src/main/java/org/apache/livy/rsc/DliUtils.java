/*
 * Turns a flat Spark configuration map into a DLI batch job, and builds the DLI client that
 * submits it. getSparkConf assembles the map from spark-defaults.conf plus the caller's entries.
 * getDliClient reads the region, credentials and project from that map. getDliBatchJob copies the
 * map and moves each recognized key into a SparkJobInfo. It then lets setCatalogName add catalog
 * settings and cleanUnusedConf strip connection keys, and forwards what is left as job conf.
 * Because only the copy is changed, the caller's map still holds the keys getDliClient reads.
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class DliUtils {
    public static final String SPARK_HOME_ENV = "SPARK_HOME";
    /**
     * Removed by cleanUnusedConf, so it is never forwarded to the job conf.
     */
    public static final String UI_BASE_ADDRESS = "spark.dli.user.uiBaseAddress";
    public static final String SUBMIT_TIMEOUT = "spark.dli.user.submitTimeoutMs";
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, five minutes, kept as a string like other conf values.
     */
    public static final String SUBMIT_TIMEOUT_DEFAULT = String.valueOf(5 * 60 * 1000L);

    /**
     * Each recognized key is removed from the copy as it is mapped, so it is not also sent as a
     * plain conf entry. An absent or empty value leaves the SparkJobInfo default untouched.
     * Numeric values go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException before any call to the service.
     */
    public static BatchJob getDliBatchJob(Map<String, String> sparkConf, DLIClient dliClient) throws DLIException {
        // not change argument value
        Map<String, String> newConf = new LinkedHashMap<String, String>(sparkConf);
        SparkJobInfo jobInfo = new SparkJobInfo();

        // Auto-recovery starts off and is only turned on when spark.dli.user.autoRecovery is given
        // further down.
        jobInfo.setAutoRecovery(false);

        String appName = newConf.remove("spark.app.name");
        if (null != appName && appName.length() > 0) {
            jobInfo.setName(appName);
        }

        String jarString = newConf.remove("spark.jars");
        if (null != jarString && jarString.length() > 0) {
            // Runs of commas and spaces both separate entries, so "a.jar, b.jar" and "a.jar b.jar"
            // each give the two entries a.jar and b.jar.
            String[] jars = jarString.split("[, ]+");
            jobInfo.setJars(jars);
        }

        String filesString = newConf.remove("spark.files");
        if (null != filesString && filesString.length() > 0) {
            String[] files = filesString.split("[, ]+");
            jobInfo.setFiles(files);
        }

        String pyFilesString = newConf.remove("spark.submit.pyFiles");
        if (null != pyFilesString && pyFilesString.length() > 0) {
            String[] pyFiles = pyFilesString.split("[, ]+");
            jobInfo.setPyFiles(pyFiles);
        }

        String scType = newConf.remove("spark.dli.user.scType");
        if (null != scType && scType.length() > 0) {
            jobInfo.setScType(scType);
        }

        String driverCores = newConf.remove("spark.driver.cores");
        if (null != driverCores && driverCores.length() > 0) {
            jobInfo.setDriverCores(Integer.parseInt(driverCores));
        }

        String driverMemory = newConf.remove("spark.driver.memory");
        if (null != driverMemory && driverMemory.length() > 0) {
            jobInfo.setDriverMemory(driverMemory);
        }

        String executorCores = newConf.remove("spark.executor.cores");
        if (null != executorCores && executorCores.length() > 0) {
            jobInfo.setExecutorCores(Integer.parseInt(executorCores));
        }

        String executorMemory = newConf.remove("spark.executor.memory");
        if (null != executorMemory && executorMemory.length() > 0) {
            jobInfo.setExecutorMemory(executorMemory);
        }

        String numExecutors = newConf.remove("spark.executor.instances");
        if (null != numExecutors && numExecutors.length() > 0) {
            jobInfo.setNumExecutors(Integer.parseInt(numExecutors));
        }

        String modules = newConf.remove("spark.dli.user.modules");
        if (null != modules && modules.length() > 0) {
            jobInfo.setModules(modules.split("[, ]+"));
        }

        String args = newConf.remove("spark.dli.user.args");
        if (null != args && args.length() > 0) {
            // Arguments are split on newlines only, so one argument may contain commas or spaces:
            // "--x 1\n--y" gives the two arguments "--x 1" and "--y".
            jobInfo.setArgs(args.split("\n"));
        }

        String image = newConf.remove("spark.dli.user.image");
        if (null != image && image.length() > 0) {
            jobInfo.setImage(image);
        }

        String className = newConf.remove("spark.dli.user.className");
        if (null != className && className.length() > 0) {
            jobInfo.setClassName(className);
        }

        String autoRecovery = newConf.remove("spark.dli.user.autoRecovery");
        if (null != autoRecovery && autoRecovery.length() > 0) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; every other text
            // gives false.
            jobInfo.setAutoRecovery(Boolean.parseBoolean(autoRecovery));
        }

        String maxRetryTimes = newConf.remove("spark.dli.user.maxRetryTimes");
        if (null != maxRetryTimes && maxRetryTimes.length() > 0) {
            jobInfo.setMaxRetryTimes(Integer.parseInt(maxRetryTimes));
        }

        String file = newConf.remove("spark.dli.user.file");
        if (null != file && file.length() > 0) {
            jobInfo.setFile(file);
        }

        String queueName = newConf.remove("spark.dli.user.queueName");
        if (null != queueName && queueName.length() > 0) {
            // The queue name is stored as the cluster name and is also used below to look up the
            // queue the job runs on.
            jobInfo.setCluster_name(queueName);
        }

        // Must run after the removals above and before cleanUnusedConf, because it reads the
        // access key, secret key and project id that cleanUnusedConf deletes.
        setCatalogName(newConf, jobInfo);

        // clean some no use params
        cleanUnusedConf(newConf);
        // Whatever remains, including entries added by setCatalogName, is passed through as the
        // job's Spark conf.
        jobInfo.setConf(newConf);

        Queue queue = dliClient.getQueue(queueName);
        // Wraps the looked-up queue's name, owner, CU count, description, creation time and client
        // into the Cluster the job is bound to.
        Cluster cluster = new Cluster(queue.getQueueName(), queue.getOwner(), queue.getCuCount(), queue.getDescription(), queue.getCreateTime(), "", queue.getClient());

        return new BatchJob(cluster, jobInfo);
    }

    /**
     * Acts only when spark.dli.user.catalogName equals "dli" in any letter case, but removes that
     * key in every case. The fixed catalog entries overwrite existing values. The credential and
     * project entries use putIfAbsent, so values the user set explicitly are kept.
     */
    public static void setCatalogName(Map<String, String> sparkConf, SparkJobInfo jobInfo) {
        String catalogName = sparkConf.remove("spark.dli.user.catalogName");
        if (null != catalogName && catalogName.equalsIgnoreCase("dli")) {
            jobInfo.setCatalogName("dli");

            sparkConf.put("spark.dli.metaAccess.enable", "true");
            sparkConf.put("spark.sql.session.state.builder", "org.apache.spark.sql.hive.UQueryHiveACLSessionStateBuilder");
            sparkConf.put("spark.sql.catalog.class", "org.apache.spark.sql.hive.UQueryHiveACLExternalCatalog");
            sparkConf.put("spark.sql.extensions", "org.apache.spark.sql.CarbonInternalExtensions,org.apache.spark.sql.DliSparkExtension");
            sparkConf.put("spark.sql.luxor.enabled", "true");
            sparkConf.put("spark.hadoop.hive.catalog.name", "dli");

            String ak = sparkConf.get("spark.dli.user.access.key");
            String sk = sparkConf.get("spark.dli.user.secret.key");
            String projectId = sparkConf.get("spark.dli.user.projectId");
            sparkConf.putIfAbsent("spark.hadoop.fs.obs.access.key", ak);
            sparkConf.putIfAbsent("spark.hadoop.fs.obs.secret.key", sk);
            sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.access.key", ak);
            sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.secret.key", sk);
            sparkConf.putIfAbsent("spark.hadoop.hive.catalog.dli.user.projectId", projectId);
        }
    }

    /**
     * Drops deploy, connection and credential keys so they do not travel in the job conf. Anything
     * that reads these keys from the same map must run first.
     */
    public static void cleanUnusedConf(Map<String, String> sparkConf) {
        sparkConf.remove("spark.master");
        sparkConf.remove("spark.deploy-mode");
        sparkConf.remove("spark.dli.user.access.key");
        sparkConf.remove("spark.dli.user.secret.key");
        sparkConf.remove("spark.dli.user.projectId");
        sparkConf.remove("spark.dli.user.regionName");
        sparkConf.remove("spark.dli.user.dliEndPoint");
        sparkConf.remove(UI_BASE_ADDRESS);
        sparkConf.remove(SUBMIT_TIMEOUT);
    }

    /**
     * Values come straight from the map with no checks. The endpoint is overridden only when it is
     * non-empty; otherwise it stays as DLIInfo sets it.
     */
    public static DLIClient getDliClient(Map<String, String> sparkConf) {
        String ak = sparkConf.get("spark.dli.user.access.key");
        String sk = sparkConf.get("spark.dli.user.secret.key");
        String projectId = sparkConf.get("spark.dli.user.projectId");
        String region = sparkConf.get("spark.dli.user.regionName");
        String dliEndPoint = sparkConf.get("spark.dli.user.dliEndPoint");
        DLIInfo dliInfo = new DLIInfo(region, ak, sk, projectId);
        if (dliEndPoint != null && !dliEndPoint.isEmpty()) {
            dliInfo.setServerEndPoint(dliEndPoint);
        }

        return new DLIClient(AuthenticationMode.AKSK, dliInfo);
    }

    /**
     * Build the Spark configuration from spark-defaults.conf and the given entries.
     */
    public static Map<String, String> getSparkConf(Iterable<Map.Entry<String, String>> conf) throws IOException {
        Map<String, String> confView = new LinkedHashMap<>();
        // The directory is searched in this order: SPARK_CONF_DIR, then SPARK_HOME/conf, then
        // LIVY_CONF_DIR, then LIVY_HOME/conf, and the first one set wins. For example, with only
        // LIVY_HOME=/opt/livy set, the file read is /opt/livy/conf/spark-defaults.conf.
        String confDir = System.getenv("SPARK_CONF_DIR");
        if (confDir == null &&
                System.getenv(SPARK_HOME_ENV) != null) {
            confDir = System.getenv(SPARK_HOME_ENV) + File.separator + "conf";
        }
        if (confDir == null && System.getenv("LIVY_CONF_DIR") != null) {
            confDir = System.getenv("LIVY_CONF_DIR");
        }
        if (confDir == null && System.getenv("LIVY_HOME") != null) {
            confDir = System.getenv("LIVY_HOME") + File.separator + "conf";
        }

        if (confDir != null) {
            File sparkDefaults = new File(confDir + File.separator + "spark-defaults.conf");
            // When no variable is set or the file is missing, the result holds only the caller's
            // entries.
            if (sparkDefaults.isFile()) {
                Properties sparkConf = new Properties();
                // Read through a UTF-8 reader rather than as a raw stream; the finally block
                // closes it even if load throws.
                Reader r = new InputStreamReader(new FileInputStream(sparkDefaults), StandardCharsets.UTF_8);
                try {
                    sparkConf.load(r);
                } finally {
                    r.close();
                }

                // Caller entries added in the loop below replace any file value with the same key,
                // because put overwrites.
                for (String key : sparkConf.stringPropertyNames()) {
                    if (!confView.containsKey(key)) {
                        confView.put(key, sparkConf.getProperty(key));
                    }
                }
            }
        }

        for (Map.Entry<String, String> e : conf) {
            String key = e.getKey();
            // Keys without the spark. prefix are namespaced, so "foo" becomes
            // "spark.__livy__.foo".
            if (!key.startsWith("spark.")) {
                key = "spark.__livy__." + key;
            }
            // Checked after prefixing, so the comparison is against the full key; this entry never
            // reaches the result.
            if (key.equals(RSCConf.Entry.LIVY_JARS.key())) {
                continue;
            }
            confView.put(key, e.getValue());
        }

        return confView;
    }
}
