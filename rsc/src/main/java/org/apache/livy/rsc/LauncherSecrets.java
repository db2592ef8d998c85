/*
 * Holds a client secret and two optional encryption keys, and turns them into and back from one
 * colon-joined config string. toConfigValue writes the three fields, and the string constructor
 * splits that text and passes it through the array constructor, so null keys survive the round
 * trip.
 */
package org.apache.livy.rsc;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public class LauncherSecrets {
  public final String clientSecret;
  public final String launcherEncryptionKey;
  public final String sessionEncryptionKey;

  public LauncherSecrets(
      String clientSecret,
      String launcherEncryptionKey,
      String sessionEncryptionKey) {
    this.clientSecret = clientSecret;
    this.launcherEncryptionKey = launcherEncryptionKey;
    this.sessionEncryptionKey = sessionEncryptionKey;
  }

  /**
   * The array needs at least three elements; blank or whitespace-only keys become null.
   */
  public LauncherSecrets(String[] array) {
    this(
        array[0],
        StringUtils.stripToNull(array[1]),
        StringUtils.stripToNull(array[2]));
  }

  public LauncherSecrets(String configValue) {
    // Keeping empty tokens keeps positions fixed: "abc::k2" gives ["abc", "", "k2"], so the
    // launcher key is null and the session key is "k2".
    this(StringUtils.splitByWholeSeparatorPreserveAllTokens(configValue, ":"));
  }

  public String toConfigValue() {
    // A null key is written as empty text.
    return StringUtils.joinWith(":", clientSecret, launcherEncryptionKey, sessionEncryptionKey);
  }

  @Override
  public String toString() {
    return toConfigValue();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // An exact class match means a subclass instance never equals this one.
    if (obj.getClass() != getClass()) {
      return false;
    }

    LauncherSecrets rhs = (LauncherSecrets) obj;
    return new EqualsBuilder()
        .append(this.clientSecret, rhs.clientSecret)
        .append(this.launcherEncryptionKey, rhs.launcherEncryptionKey)
        .append(this.sessionEncryptionKey, rhs.sessionEncryptionKey)
        .isEquals();
  }
}
