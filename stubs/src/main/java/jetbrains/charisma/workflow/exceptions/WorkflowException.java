// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.workflow.exceptions;

public class WorkflowException extends RuntimeException {
  public WorkflowException(String message) {
    super(message);
  }
}
