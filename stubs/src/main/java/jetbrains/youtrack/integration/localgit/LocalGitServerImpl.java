// Stand-in VCS integration kind (the real per-server integrations are not in this repository): a
// server whose url is a local git repository on this machine.
// Processing reads the commits of each branch the processor's branch spec keeps, oldest first,
// and attaches each to the issues of the processor's project its comment names. It runs on the
// caller's thread, asked for asynchronously or not.
package jetbrains.youtrack.integration.localgit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.misc.BranchSpec;
import jetbrains.youtrack.integration.misc.ExceptionOutputUtils;
import jetbrains.youtrack.integration.misc.ProgressStateHolder;
import jetbrains.youtrack.integration.misc.RestClientCache;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

public class LocalGitServerImpl extends VcsServerImpl {
  private static final String __ENTITY_TYPE__ = "LocalGitServer";
  public static final String DEFAULT_BRANCH_SPEC = "+:refs/heads/(*)";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((LocalGitServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public LocalGitRepository repository(final Entity server) {
    return ((RestClientCache) ServiceLocator.getBean("restClientCache")).get(server, () -> new LocalGitRepository(PrimitiveAssociationSemantics.get(server, "url", String.class, null)));
  }

  public CommonChangeDTO getChange(Iterable<Entity> processors, String revision, Entity server) {
    LocalGitRepository.Commit commit = revision == null ? null : repository(server).find(revision);
    return commit == null ? null : toDto(commit, null, processors, server);
  }

  public boolean isEnabled(Entity server) {
    return PrimitiveAssociationSemantics.get(server, "enabled", Boolean.class, null);
  }

  /**
   * The client of a server whose url changed points at the old repository.
   */
  public boolean shouldResetClient(Entity old) {
    Entity current = TransientEntityStore.getInstance().getEntity(old.getId());
    return current == null || !(Objects.equals(old.getProperty("url"), current.getProperty("url")));
  }

  public String getProjectHref(String projectId, Entity server) {
    return "file://" + PrimitiveAssociationSemantics.get(server, "url", String.class, null);
  }

  protected void doProcess(boolean async, Iterable<Entity> cps, Entity server) {
    ProgressStateHolder holder = (ProgressStateHolder) ServiceLocator.getBean("progressStateHoder");
    for (Entity cp : cps) {
      if (!(holder.startRun(cp))) {
        log.warn("Processor " + cp + " is already running");
        continue;
      }
      try {
        holder.setStateMessage(cp, attachAll(cp, server, holder) + " changes attached");
      } catch (RuntimeException e) {
        log.error("Processing failed for " + cp, e);
        LocalizationObject message = ExceptionOutputUtils.createLocalizationObject(e);
        holder.setStateMessage(cp, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(message.getKey(), message.getArgs()));
      } finally {
        holder.setProgressMessage(cp, null);
        holder.endRun(cp);
      }
    }
  }

  private int attachAll(Entity cp, Entity server, ProgressStateHolder holder) {
    LocalGitRepository repository = repository(server);
    String spec = PrimitiveAssociationSemantics.get(cp, "branchSpec", String.class, DEFAULT_BRANCH_SPEC);
    Entity project = AssociationSemantics.getToOne(cp, "project");
    String shortName = PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    Pattern issueIds = Pattern.compile("\\b" + Pattern.quote(shortName) + "-(\\d+)\\b", Pattern.CASE_INSENSITIVE);
    ChangesProcessorImpl processor = DnqUtils.getPersistentClassInstance(cp, "ChangesProcessor");
    Set<String> seen = new HashSet<String>();
    int attached = 0;
    for (String ref : repository.branches()) {
      String branch = BranchSpec.match(spec, ref);
      if (branch == null) {
        continue;
      }
      List<LocalGitRepository.Commit> commits = repository.log(ref);
      Collections.reverse(commits);
      int read = 0;
      for (LocalGitRepository.Commit commit : commits) {
        holder.setProgressMessage(cp, ref + ": " + (++read) + " of " + commits.size());
        if (!(seen.add(commit.hash))) {
          continue;
        }
        for (Entity issue : issuesNamed(commit.message, shortName, issueIds)) {
          if (processor.addChange(toDto(commit, branch, Collections.singletonList(cp), server), issue, cp) != null) {
            attached++;
          }
        }
      }
    }
    return attached;
  }

  private static Set<Entity> issuesNamed(String message, String shortName, Pattern issueIds) {
    Matcher m = issueIds.matcher(message);
    Set<Entity> issues = new LinkedHashSet<Entity>();
    while (m.find()) {
      Entity issue = IssueImpl.fromId(shortName + "-" + m.group(1));
      if (issue != null) {
        issues.add(issue);
      }
    }
    return issues;
  }

  /**
   * The committer is looked up by e-mail, then by name in the user directory; when neither finds
   * one user, the reasons stay on the change.
   */
  private CommonChangeDTO toDto(LocalGitRepository.Commit commit, String branch, Iterable<Entity> processors, Entity server) {
    Entity cp = QueryOperations.getFirst(processors);
    CommonChangeDTO dto = new CommonChangeDTO();
    dto.processors = ListSequence.fromListWithValues(new ArrayList<Entity>(), processors);
    dto.version = commit.hash;
    dto.userName = commit.authorName;
    dto.date = commit.time;
    dto.comment = commit.message;
    dto.branch = branch;
    dto.files = commit.files;
    dto.state = VcsChangeImpl.DEFAULT;
    Tuples._2<Entity, Entity> byEmail = (commit.authorEmail.isEmpty() ?
        MultiTuple.<Entity, Entity>from(null, NoUserReasonImpl.GITHUB_NO_EMAIL.get()) :
        resolveUser(commit.authorEmail, cp, NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.get(), NoUserReasonImpl.GITHUB_USER_NOT_UNIQUE.get(), server));
    dto.user = byEmail._0();
    dto.noUserReason = byEmail._1();
    if (dto.user == null) {
      Tuples._2<Entity, Entity> byName = resolveInHub(cp, commit.authorName, server);
      dto.user = byName._0();
      dto.noUserReason = (dto.user == null ? dto.noUserReason : null);
      dto.noHubUserReason = byName._1();
    }
    return dto;
  }
}
