/*
 * Checks DliUtils against the service from DliTestBase: the batch request built from a Spark conf,
 * the catalog settings, the merge of spark-defaults.conf with an RSCConf, and client creation by
 * token or by refreshed AK/SK.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.DLIClient;
import com.huawei.dli.sdk.common.SparkJobInfo;
import com.huawei.dli.sdk.exception.DLIException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DliUtilsTest extends DliTestBase {

  @Test
  void buildsTheBatchJobThatReachesTheService() throws Exception {
    Map<String, String> conf = account();
    // A run of commas and spaces counts as one separator, so this becomes two jars.
    conf.put("spark.jars", "a.jar, b.jar");
    conf.put("spark.files", "f.txt");
    conf.put("spark.dli.user.args", "--x a,b\n--y");
    conf.put("spark.dli.user.file", "/missing/app.jar");
    conf.put("spark.dli.user.className", "app.Main");
    // Spark 2.4.5 with no feature gives feature "basic". With catalog "dli" and no catalogVersion
    // it also takes the v1 branch, which fills the OBS key from the access key and sets the
    // default extension list.
    conf.put("spark.dli.user.sparkVersion", "2.4.5");
    conf.put("spark.dli.user.catalogName", "dli");
    conf.put("spark.custom", "kept");
    BatchJob job = DliUtils.getDliBatchJob(conf, DliUtils.getDliClient(conf));
    job.asyncSubmit();

    JsonNode request = service.request(job.getJobId());
    assertEquals("[\"a.jar\",\"b.jar\"]", request.get("jars").toString());
    assertEquals("[\"f.txt\"]", request.get("files").toString());
    assertEquals("[\"--x a,b\",\"--y\"]", request.get("args").toString());
    assertEquals("queue", request.get("cluster_name").asText());
    assertEquals("app.Main", request.get("className").asText());
    assertEquals("basic", request.get("feature").asText());
    JsonNode jobConf = request.get("conf");
    assertEquals("kept", jobConf.get("spark.custom").asText());
    assertEquals("ak", jobConf.get("spark.hadoop.fs.obs.access.key").asText());
    assertEquals("org.apache.spark.sql.CarbonInternalExtensions,org.apache.spark.sql.DliSparkExtension",
        jobConf.get("spark.sql.extensions").asText());
    // cleanUnusedConf and setCatalogName strip these keys from the copy before it is sent, so none
    // may reach the job conf.
    for (String removed : new String[] {"spark.dli.user.access.key", "spark.dli.user.secret.key",
        "spark.dli.user.projectId", "spark.dli.user.dliEndPoint", "spark.dli.user.catalogName"}) {
      assertFalse(jobConf.has(removed), removed);
    }
    // getDliBatchJob works on a copy, so the caller's map keeps the keys it consumed.
    assertTrue(conf.containsKey("spark.dli.user.catalogName"));
  }

  @Test
  void setsOnlyMetaAccessForOtherCatalogVersions() {
    Map<String, String> conf = new HashMap<>();
    // The catalog name matches in any case, but "v2" is not v1, so only metaAccess is added and
    // both catalog keys are removed.
    conf.put("spark.dli.user.catalogName", "DLI");
    conf.put("spark.dli.user.catalogVersion", "v2");
    SparkJobInfo jobInfo = new SparkJobInfo();
    jobInfo.setSparkVersion("2.4.5");
    DliUtils.setCatalogName(conf, jobInfo);
    assertEquals(Map.of("spark.dli.metaAccess.enable", "true"), conf);
  }

  @Test
  void readsSparkDefaultsAndPrefixesNonSparkKeys() throws Exception {
    RSCConf conf = new RSCConf().set("spark.executor.memory", "4g").set("livy.x", "y");
    Map<String, String> sparkConf = DliUtils.getSparkConf(conf);
    assertEquals("4g", sparkConf.get("spark.executor.memory"));
    // The RSCConf sets no region, so this value must come from the spark-defaults.conf that
    // getSparkConf finds through the environment's config directory.
    assertEquals("local", sparkConf.get("spark.dli.user.regionName"));
    assertEquals("y", sparkConf.get("spark.__livy__.livy.x"));
    assertFalse(sparkConf.containsKey("livy.x"));
  }

  @Test
  void makesClientsFromATokenAndRefreshesOldOnes() throws Exception {
    Map<String, String> conf = account();
    conf.remove("spark.dli.user.access.key");
    // With a user token set, the client is built in token mode and no access key is needed.
    conf.put("spark.dli.user.token", "token");
    DLIClient tokenClient = DliUtils.getDliClient(conf);
    assertEquals("token", tokenClient.getAuthToken());
    assertEquals("queue", tokenClient.getQueue("queue").getQueueName());
    assertThrows(DLIException.class, () -> tokenClient.getQueue("other"));

    Map<String, String> stale = account();
    // A wrong secret key makes AK/SK calls fail. Passing the same client back with the correct
    // conf updates its keys in place and refreshes its authentication, so the next call succeeds.
    stale.put("spark.dli.user.secret.key", "old");
    DLIClient client = DliUtils.getDliClient(stale);
    assertThrows(DLIException.class, () -> client.getQueue("queue"));
    assertSame(client, DliUtils.getDliClient(account(), client));
    assertEquals("project", client.getQueue("queue").getOwner());
  }
}
