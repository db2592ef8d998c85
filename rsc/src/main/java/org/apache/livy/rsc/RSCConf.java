/*
 * Keeps settings as strings in the order they were first set, and reads them back either by raw
 * key or by Entry. An Entry's key gets the "livy.rsc." prefix, and its default applies only while
 * that key is unset. Times are parsed from a number with an optional unit. Iteration walks only
 * the map of set values, so defaults never appear in it.
 */
package org.apache.livy.rsc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String settings of the remote context; iterating gives what was set, without the defaults.
 */
public class RSCConf implements Iterable<Map.Entry<String, String>> {
  /**
   * The whole string must match, and get is trimmed first, so spaces are allowed only between
   * number and unit. Texts such as "1.5s" or "-1s" are rejected. A run of digits too long for a
   * long makes Long.parseLong throw NumberFormatException.
   */
  private static final Pattern TIME = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

  public enum Entry {
    LAUNCHER_ADDRESS("launcher.address", null),
    LAUNCHER_PORT("launcher.port", null),
    CLIENT_ID("client.auth.id", null),
    CLIENT_SECRET("client.auth.secret", null),
    LIVY_JARS("jars", null),
    SPARKR_PACKAGE("sparkr.package", null),
    PYSPARK_ARCHIVES("pyspark.archives", null),
    RPC_CLIENT_HANDSHAKE_TIMEOUT("server.connect.timeout", "90s"),
    CLIENT_SHUTDOWN_TIMEOUT("client.shutdown-timeout", "10s");

    private final String key;
    private final String dflt;

    Entry(String name, String dflt) {
      this.key = "livy.rsc." + name;
      this.dflt = dflt;
    }

    public String key() {
      return key;
    }
  }

  private final Map<String, String> settings = new LinkedHashMap<>();

  public String get(String key) {
    return settings.get(key);
  }

  public String get(Entry e) {
    // A key that was set wins even when its text is "null". An unset Entry whose default is null
    // gives null.
    return settings.getOrDefault(e.key(), e.dflt);
  }

  public RSCConf set(String key, String value) {
    settings.put(key, value);
    return this;
  }

  public RSCConf set(Entry e, Object value) {
    // String.valueOf turns a null value into the text "null", not into an unset key. An int such
    // as 8080 becomes "8080".
    return set(e.key(), String.valueOf(value));
  }

  /**
   * Reads values such as "500ms", "90s", "5m", "2h" or "1d"; a bare number is milliseconds.
   */
  public long getTimeAsMs(Entry e) {
    // get(e) must not be null here. An Entry that has no default and was never set makes trim
    // throw NullPointerException.
    Matcher m = TIME.matcher(get(e).trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid time for " + e.key() + ": " + get(e));
    }
    long n = Long.parseLong(m.group(1));
    // With no unit the number is milliseconds, so "1234" gives 1234, while "90s" gives 90 * 1000 =
    // 90000.
    String unit = m.group(2) == null ? "ms" : m.group(2);
    switch (unit) {
      case "s":
        return TimeUnit.SECONDS.toMillis(n);
      case "m":
        return TimeUnit.MINUTES.toMillis(n);
      case "h":
        return TimeUnit.HOURS.toMillis(n);
      case "d":
        return TimeUnit.DAYS.toMillis(n);
      default:
        return n;
    }
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return settings.entrySet().iterator();
  }
}
