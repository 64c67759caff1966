// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.charisma.smartui.keyword;

import jetbrains.youtrack.api.parser.IField;

public abstract class BaseField implements IField {
  public abstract Iterable<String> getTreeKeys();

  public abstract int getOrdinal();

  public abstract boolean isMultivalue();
}
