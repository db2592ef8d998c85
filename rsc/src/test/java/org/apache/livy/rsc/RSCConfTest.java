/*
 * Checks time parsing with the default, with units, with a bare number and with bad text. Also
 * checks that iteration lists only the keys that were set, and that Utils.join skips unset parts.
 */
package org.apache.livy.rsc;

import static org.apache.livy.rsc.RSCConf.Entry.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RSCConfTest {

  @Test
  void readsTimesAndIteratesWhatWasSet() {
    RSCConf conf = new RSCConf();
    // Nothing has been set yet, so the "90s" default applies: 90 * 1000 = 90000.
    assertEquals(90000, conf.getTimeAsMs(RPC_CLIENT_HANDSHAKE_TIMEOUT));
    assertEquals(500, conf.set(CLIENT_SHUTDOWN_TIMEOUT, "500ms").getTimeAsMs(CLIENT_SHUTDOWN_TIMEOUT));
    assertEquals(300000, conf.set(CLIENT_SHUTDOWN_TIMEOUT, "5m").getTimeAsMs(CLIENT_SHUTDOWN_TIMEOUT));
    assertEquals(1234, conf.set(CLIENT_SHUTDOWN_TIMEOUT, "1234").getTimeAsMs(CLIENT_SHUTDOWN_TIMEOUT));
    conf.set(CLIENT_SHUTDOWN_TIMEOUT, "soon");
    assertThrows(IllegalArgumentException.class, () -> conf.getTimeAsMs(CLIENT_SHUTDOWN_TIMEOUT));

    conf.set(LAUNCHER_PORT, 8080);
    int entries = 0;
    for (Map.Entry<String, String> e : conf) {
      entries++;
    }
    // Only two keys were ever set: the shutdown timeout, overwritten four times, and the launcher
    // port. Defaults are not counted.
    assertEquals(2, entries);
    assertEquals("8080", conf.get("livy.rsc.launcher.port"));
    // Both null and "" are dropped, so no empty slot appears between the commas.
    assertEquals("a.jar,c.jar", Utils.join(Arrays.asList("a.jar", null, "", "c.jar"), ","));
  }
}
