// Stand-in for the localization runtime (the real library is not available here): a message key
// with its arguments, rendered later.
package jetbrains.mps.internationalization.runtime;

public class LocalizationObject {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object[] args) {
    this.key = key;
    this.args = args;
  }

  public String getKey() {
    return key;
  }

  public Object[] getArgs() {
    return args;
  }
}
