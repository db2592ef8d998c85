/*
 * Checks that LauncherSecrets reads a colon-separated value of client secret, launcher key and
 * session key, writes it back unchanged, and compares by value.
 */
package org.apache.livy.rsc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LauncherSecretsTest {

  @Test
  void readsWritesAndCompares() {
    LauncherSecrets secrets = new LauncherSecrets("secret:launcherKey:sessionKey");
    assertEquals("secret", secrets.clientSecret);
    assertEquals("launcherKey", secrets.launcherEncryptionKey);
    assertEquals("sessionKey", secrets.sessionEncryptionKey);
    assertEquals("secret:launcherKey:sessionKey", secrets.toConfigValue());

    // A blank or empty key part is expected to read as null, so this value must equal one built
    // with nulls.
    LauncherSecrets blank = new LauncherSecrets("secret: :");
    assertNull(blank.launcherEncryptionKey);
    assertNull(blank.sessionEncryptionKey);
    assertEquals(new LauncherSecrets("secret", null, null), blank);
    assertNotEquals(secrets, blank);
  }
}
