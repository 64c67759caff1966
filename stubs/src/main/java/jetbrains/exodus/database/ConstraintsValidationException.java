// Stand-in for the persistence layer's constraint failure (the real store is not available here).
package jetbrains.exodus.database;

public class ConstraintsValidationException extends RuntimeException {
  public ConstraintsValidationException(String message) {
    super(message);
  }
}
