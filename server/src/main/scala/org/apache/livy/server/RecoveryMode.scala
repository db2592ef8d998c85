/*
 * Validates a recovery mode name against the three supported mode strings.
 */
package org.apache.livy.server

object RecoveryMode {
  val Off = "off"
  val Recovery = "recovery"
  val HighAvailability = "ha"
  private val nameToValue = Map("off" -> Off,
                    "recovery" -> Recovery,
                    "ha" -> HighAvailability)

  /**
   * Matching is exact and case-sensitive; unknown names throw.
   */
  def byName(name: String): String = {
    nameToValue.getOrElse(name,
      throw new IllegalArgumentException(s"Unsupported recovery mode $name"))
  }
}
