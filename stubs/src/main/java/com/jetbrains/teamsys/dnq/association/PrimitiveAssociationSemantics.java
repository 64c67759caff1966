// Stand-in for the legacy persistence layer (the real library is not available here).
// A typed read of a missing value gives the given null value, or for a number or boolean type its
// zero, as the persistence layer's primitive properties read.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class PrimitiveAssociationSemantics {
  public static <T> T get(Entity e, String name, Class<T> type, T nullValue) {
    Object value = get(e, name, nullValue);
    if (value != null) {
      return (T) value;
    }
    if (type == Boolean.class || type == boolean.class) {
      return (T) Boolean.FALSE;
    }
    if (type == Byte.class || type == byte.class) {
      return (T) Byte.valueOf((byte) 0);
    }
    if (type == Integer.class || type == int.class) {
      return (T) Integer.valueOf(0);
    }
    if (type == Long.class || type == long.class) {
      return (T) Long.valueOf(0);
    }
    return null;
  }

  public static Object get(Entity e, String name, Object nullValue) {
    Object value = e == null ? null : e.getProperty(name);
    return value == null ? nullValue : value;
  }

  /**
   * Gives the value the property had before.
   */
  public static Object set(Entity e, String name, Object value) {
    Object old = e.getProperty(name);
    e.setProperty(name, (Comparable) value);
    return old;
  }

  public static Object set(Entity e, String name, Object value, Class type) {
    return set(e, name, value);
  }

  public static void setBlob(Entity e, String name, String value) {
    e.setBlobString(name, value);
  }

  public static String getBlobAsString(Entity e, String name) {
    return e == null ? null : e.getBlobString(name);
  }
}
