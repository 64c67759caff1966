// Stand-in for the issue tracker that loads the plugin (the host is not available here): a short
// example. It starts the host, makes a project with issues and users, and a stand-in VCS server
// on the git repository named on the command line (or on one it makes), processes it, and prints
// each issue's changes as the REST resource returns them, the issues, and the outbox.
package jetbrains.youtrack.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.integration.localgit.LocalGitChangesProcessorImpl;
import jetbrains.youtrack.integration.localgit.LocalGitServerImpl;
import jetbrains.youtrack.integration.persistence.XdVcsServer;
import jetbrains.youtrack.integration.rest.IssueIssueIdVcschangesResource;
import kotlinx.dnq.XdEntityKt;

public class Example {
  public static void main(String[] args) throws Exception {
    String repository = args.length > 0 ? args[0] : makeRepository().getPath();
    Host.start();
    final Map<String, Entity> data = setUp(repository);
    Host.call(data.get("lead"), () -> {
      ((XdVcsServer) XdEntityKt.toXd(data.get("server"))).process(null);
      return null;
    });
    ObjectMapper json = new ObjectMapper();
    Host.call(data.get("lead"), () -> {
      for (String id : List.of("PRJ-1", "PRJ-2", "PRJ-3")) {
        Entity issue = IssueImpl.fromId(id);
        Entity assignee = issue.getLink("assignee");
        System.out.println(id + " state " + issue.getProperty("state") + (assignee == null ? "" : ", assignee " + assignee.getProperty("login")));
        for (Entity comment : issue.getLinks("comments")) {
          System.out.println("  comment: " + comment.getBlobString("text"));
        }
        try {
          System.out.println("  changes: " + json.writeValueAsString(new IssueIssueIdVcschangesResource().get(id, null, null)));
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
      return null;
    });
    for (NotificationProvider.Notification n : ((NotificationProvider) Host.getBean("notificationProvider")).getOutbox()) {
      System.out.println("mail to " + n.to.getProperty("login") + ": " + n.subject + "\n" + n.emailBody);
    }
  }

  /**
   * Users lead and alice (e-mail alice@example.com) may do everything in project PRJ, whose
   * issues PRJ-1 to PRJ-3 alice is assignee of; a server on the repository serves PRJ.
   */
  public static Map<String, Entity> setUp(final String repository) {
    return _Txn.evalNew(() -> {
      Entity lead = UserImpl.create("lead", "Lena Lead", "lead@example.com");
      Entity alice = UserImpl.create("alice", "Alice", "alice@example.com");
      Entity project = ProjectImpl.create("PRJ", "Project", lead);
      ProjectImpl.addAssignee(project, alice);
      Entity group = UserGroupImpl.create("Developers", null, Permission.values());
      UserGroupImpl.addUser(group, lead);
      UserGroupImpl.addUser(group, alice);
      for (String summary : List.of("Parser", "Printer", "Packer")) {
        IssueImpl.create(project, summary).setLink("assignee", alice);
      }
      Entity server = LocalGitServerImpl.constructor();
      server.setProperty("url", repository);
      Entity processor = LocalGitChangesProcessorImpl.constructor();
      processor.setLink("server", server);
      processor.setLink("project", project);
      processor.setProperty("enabled", true);
      return Map.of("lead", lead, "alice", alice, "project", project, "server", server, "processor", processor);
    });
  }

  /**
   * A repository whose commits name the example's issues: alice fixes PRJ-1 with a comment, an
   * unknown committer tries to fix PRJ-2, alice gives PRJ-3 an unknown state, and one commit
   * names no issue.
   */
  public static File makeRepository() throws IOException {
    File dir = Files.createTempDirectory("vcs-example").toFile();
    git(dir, "init", "-q", "-b", "main");
    commit(dir, "Alice", "alice@example.com", "PRJ-1 Add the parser");
    commit(dir, "Alice", "alice@example.com", "#PRJ-1 state Fixed\nThe parser reads every format now.");
    commit(dir, "Stranger", "stranger@example.com", "#PRJ-2 state Fixed");
    commit(dir, "Alice", "alice@example.com", "#PRJ-3 state Fixd");
    commit(dir, "Alice", "alice@example.com", "Tidy the build");
    return dir;
  }

  public static void commit(File dir, String name, String email, String message) throws IOException {
    File file = new File(dir, "file" + dir.list().length + ".txt");
    Files.writeString(file.toPath(), message);
    git(dir, "add", file.getName());
    git(dir, "-c", "user.name=" + name, "-c", "user.email=" + email, "commit", "-q", "-m", message);
  }

  private static void git(File dir, String... args) throws IOException {
    List<String> command = new ArrayList<String>(List.of("git", "-C", dir.getPath()));
    command.addAll(List.of(args));
    try {
      if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
        throw new IOException("git " + args[0] + " failed");
      }
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }
}
