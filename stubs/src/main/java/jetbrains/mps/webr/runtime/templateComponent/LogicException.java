// Stand-in for the web framework's logic error (the real library is not available here).
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }
}
