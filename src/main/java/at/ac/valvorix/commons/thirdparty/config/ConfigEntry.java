/*
 * Immutable record of a config row's id, key, value and type, made through create. Equality and
 * hash use only the key, so two entries with the same key but different values or ids count as
 * equal.
 */
package at.ac.valvorix.commons.thirdparty.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigEntry {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigEntry.class);

  public final long id;
  public final String key;
  public final String value;
  public final int type;

  private ConfigEntry(final long id, final String key, final String value, int type) {
    this.id = id;
    this.key = key;
    this.value = value;
    this.type = type;
  }

  public static ConfigEntry create(long id, String key, String value, int type) {
    return new ConfigEntry(id, key, value, type);
  }

  @Override public boolean equals(final Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    final ConfigEntry configEntry = (ConfigEntry) o;

    // The key must be non-null, since both equals and hashCode call methods on it directly.
    return key.equals(configEntry.key);
  }

  @Override public int hashCode() {
    return key.hashCode();
  }

}
