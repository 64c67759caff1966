/*
 * Enumerates the two outcomes a build can report: success or failure.
 */
package jetbrains.youtrack.integration.build;

public enum BuildStatus {
  SUCCESSFUL, FAILED
}
