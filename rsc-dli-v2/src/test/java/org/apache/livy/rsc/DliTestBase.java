/*
 * Starts one DLI service per test class before its tests and stops it after them, sharing it
 * through a static field.
 */
package org.apache.livy.rsc;

import dli.stub.DliService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the DLI service stand-in for a test class, with one account and the queue "queue".
 */
abstract class DliTestBase {
  static DliService service;

  @BeforeAll
  static void startService() throws IOException {
    service = DliService.start(0, "project", "ak", "sk", "token", "queue");
  }

  @AfterAll
  static void stopService() {
    service.stop();
  }

  /**
   * Each call returns a new mutable map, so a test can change it freely. Its project, keys and
   * queue match the values passed to start.
   */
  static Map<String, String> account() {
    Map<String, String> conf = new LinkedHashMap<>();
    conf.put("spark.dli.user.projectId", "project");
    conf.put("spark.dli.user.access.key", "ak");
    conf.put("spark.dli.user.secret.key", "sk");
    conf.put("spark.dli.user.dliEndPoint", service.getEndPoint());
    conf.put("spark.dli.user.queueName", "queue");
    return conf;
  }
}
