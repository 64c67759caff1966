// Stand-in for the web-template framework (the real library is not available here).
package jetbrains.mps.webr.runtime.templateComponent;

public class LinkUtil {
  public static final String DEFER_STRING = " defer=\"defer\"";
}
