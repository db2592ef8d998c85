/*
 * Checks that RecoveryMode.byName accepts only the exact names off, recovery and ha and returns
 * each one unchanged.
 */
package org.apache.livy.server

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RecoveryModeTest {

  @Test
  def byNameKnowsExactlyTheThreeModes(): Unit = {
    assertEquals("off", RecoveryMode.byName("off"))
    assertEquals("recovery", RecoveryMode.byName("recovery"))
    assertEquals("ha", RecoveryMode.byName("ha"))
    // Matching is case-sensitive, so "HA" is rejected.
    val error = assertThrows(classOf[IllegalArgumentException], () => RecoveryMode.byName("HA"))
    assertEquals("Unsupported recovery mode HA", error.getMessage)
  }
}
