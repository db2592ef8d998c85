/*
 * Checks how DliUtils turns Spark-style settings into a DLI batch request. The first test submits
 * a job and reads back the JSON request the service recorded for it. The other two cover catalog
 * handling and the keys getSparkConf adds or renames.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.dli.sdk.BatchJob;
import com.huawei.dli.sdk.common.SparkJobInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DliUtilsTest extends DliTestBase {

  @Test
  void buildsTheBatchJobThatReachesTheService() throws Exception {
    Map<String, String> conf = account();
    // The space after the comma checks that jar entries are trimmed.
    conf.put("spark.jars", "a.jar, b.jar");
    // Arguments split on newlines only, so "--x a,b" stays one argument.
    conf.put("spark.dli.user.args", "--x a,b\n--y");
    conf.put("spark.dli.user.file", "/missing/app.jar");
    conf.put("spark.dli.user.catalogName", "dli");
    conf.put("spark.sql.extensions", "user.Extension");
    conf.put("spark.hadoop.fs.obs.access.key", "obs-ak");
    conf.put("spark.custom", "kept");
    BatchJob job = DliUtils.getDliBatchJob(conf, DliUtils.getDliClient(conf));
    job.asyncSubmit();

    JsonNode request = service.request(job.getJobId());
    assertEquals("[\"a.jar\",\"b.jar\"]", request.get("jars").toString());
    assertEquals("[\"--x a,b\",\"--y\"]", request.get("args").toString());
    assertEquals("queue", request.get("cluster_name").asText());
    assertEquals("dli", request.get("catalogName").asText());
    JsonNode jobConf = request.get("conf");
    assertEquals("kept", jobConf.get("spark.custom").asText());
    assertEquals("obs-ak", jobConf.get("spark.hadoop.fs.obs.access.key").asText());
    // The OBS secret key is filled from the account secret key, while the access key keeps its
    // explicit value.
    assertEquals("sk", jobConf.get("spark.hadoop.fs.obs.secret.key").asText());
    // The user's extension is replaced, not appended to.
    assertEquals("org.apache.spark.sql.CarbonInternalExtensions,org.apache.spark.sql.DliSparkExtension",
        jobConf.get("spark.sql.extensions").asText());
    // Account and catalog settings feed the request itself and must not appear in the job's Spark
    // conf.
    for (String removed : new String[] {"spark.dli.user.access.key", "spark.dli.user.secret.key",
        "spark.dli.user.projectId", "spark.dli.user.dliEndPoint", "spark.dli.user.catalogName"}) {
      assertFalse(jobConf.has(removed), removed);
    }
  }

  @Test
  void dropsOtherCatalogNames() {
    Map<String, String> conf = new HashMap<>(Map.of("spark.dli.user.catalogName", "hive"));
    DliUtils.setCatalogName(conf, new SparkJobInfo());
    // A catalog name other than dli is removed from the map.
    assertTrue(conf.isEmpty());
  }

  @Test
  void readsSparkDefaultsAndPrefixesNonSparkKeys() throws Exception {
    RSCConf conf = new RSCConf().set("spark.executor.memory", "4g").set("livy.x", "y");
    Map<String, String> sparkConf = DliUtils.getSparkConf(conf);
    assertEquals("4g", sparkConf.get("spark.executor.memory"));
    // With no region configured, getSparkConf supplies "local".
    assertEquals("local", sparkConf.get("spark.dli.user.regionName"));
    // Keys outside spark. are carried under the spark.__livy__. prefix.
    assertEquals("y", sparkConf.get("spark.__livy__.livy.x"));
  }
}
