// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Keeps every sent notification in an outbox that can be read back.
package jetbrains.youtrack.api.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.entitystore.Entity;

public class NotificationProvider {
  private final List<Notification> outbox = new CopyOnWriteArrayList<Notification>();

  public static class Notification {
    public final Entity to;
    public final String header;
    public final String subject;
    public final String emailBody;
    public final String jabberBody;

    Notification(Entity to, String header, String subject, String emailBody, String jabberBody) {
      this.to = to;
      this.header = header;
      this.subject = subject;
      this.emailBody = emailBody;
      this.jabberBody = jabberBody;
    }
  }

  public void instantUnconditionalNotify(Entity to, String channel, Entity from, Entity issue, NotificationHeader header, String subject, String emailBody, String jabberBody) {
    outbox.add(new Notification(to, header.getValue(), subject, emailBody, jabberBody));
  }

  public List<Notification> getOutbox() {
    return outbox;
  }
}
