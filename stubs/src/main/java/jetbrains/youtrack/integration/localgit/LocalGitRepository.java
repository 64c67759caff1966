// Stand-in VCS integration kind (the real per-server integrations are not in this repository): a
// server whose url is a local git repository on this machine.
// The client of one repository: it reads branches and commits through the git command.
package jetbrains.youtrack.integration.localgit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalGitRepository {
  private static final String FORMAT = "--format=%x1e%H%x1f%an%x1f%ae%x1f%ct%x1f%B%x1f";
  private final File dir;

  public static class Commit {
    public String hash;
    public String authorName;
    public String authorEmail;
    public long time;
    public String message;
    public int files;
  }

  public LocalGitRepository(String path) {
    this.dir = new File(path);
  }

  public List<String> branches() {
    return lines(git("for-each-ref", "--format=%(refname)", "refs/heads"));
  }

  /**
   * The commits reachable from the ref, newest first.
   */
  public List<Commit> log(String ref) {
    return parse(git("log", FORMAT, "--name-only", "--end-of-options", ref, "--"));
  }

  /**
   * The commit of that revision, or null when the repository has none.
   */
  public Commit find(String revision) {
    try {
      List<Commit> found = parse(git("log", "-1", FORMAT, "--name-only", "--end-of-options", revision, "--"));
      return found.isEmpty() ? null : found.get(0);
    } catch (IllegalStateException e) {
      return null;
    }
  }

  private static List<Commit> parse(String output) {
    List<Commit> commits = new ArrayList<Commit>();
    for (String record : output.split("\u001e")) {
      String[] fields = record.split("\u001f", 6);
      if (fields.length < 6) {
        continue;
      }
      Commit c = new Commit();
      c.hash = fields[0].trim();
      c.authorName = fields[1];
      c.authorEmail = fields[2];
      c.time = Long.parseLong(fields[3]) * 1000;
      c.message = fields[4].strip();
      c.files = lines(fields[5]).size();
      commits.add(c);
    }
    return commits;
  }

  private static List<String> lines(String text) {
    List<String> result = new ArrayList<String>();
    for (String line : text.split("\n")) {
      if (!(line.isBlank())) {
        result.add(line.trim());
      }
    }
    return result;
  }

  private String git(String... args) {
    List<String> command = new ArrayList<String>(Arrays.asList("git", "-C", dir.getPath()));
    command.addAll(Arrays.asList(args));
    try {
      Process p = new ProcessBuilder(command).redirectErrorStream(false).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0) {
        throw new IllegalStateException("git " + args[0] + " failed in " + dir + ": " + err.trim());
      }
      return out;
    } catch (IOException e) {
      throw new IllegalStateException("git can't be run", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }
}
