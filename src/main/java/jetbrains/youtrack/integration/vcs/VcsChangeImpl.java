/*
 * Persistent behaviour for VCS change entities: builds one from a CommonChangeDTO, keeps its
 * processor links consistent before flush, and turns issue-tagged lines of the commit comment into
 * commands run against the change's issue. executeCommands scans the comment with COMMAND_PATTERN
 * and parses each command aimed at this change's issue. It then runs each one in its own
 * transaction under the committer's identity and stores the per-cell results in the
 * commandExecutionInfos blob. notifyOnError later reads that blob and, if any result is an error,
 * notifies the committer or, when no user was resolved, the issue's assignee or project leader.
 * Every call that needs a principal sets a temporary server principal and clears it in a finally
 * block.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserFields;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.CommandService;
import jetbrains.youtrack.api.commands.ICell;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;
import jetbrains.youtrack.integration.vcs.ui.BadCommand_HtmlTemplateComponent;
import jetbrains.youtrack.integration.vcs.ui.BadUser_HtmlTemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcsChangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "VcsChange";
  public static final String REVISION = "${revision}";
  /**
   * Same character class as the separator inside ISSUE_COMMAND_REGEX, which repeats it literally
   * rather than building on this constant, so editing one does not change the other.
   */
  private static final String SEPARATOR_REGEX = "[.:\"()?\\s]";
  /**
   * Also repeated literally in ISSUE_COMMAND_REGEX. An id is # or ^, then letters, digits or
   * underscores, a hyphen and digits, e.g. #ABC-12 or ^x_1-3.
   */
  private static final String COMMAND_PREFIX_REGEX = "[#\\^][a-zA-Z0-9_]+\\-\\d+";
  /**
   * First alternative: any text before the first id is skipped lazily. Group 1 is one or more ids
   * joined by , or ; (group 2 is the repeated tail), then one separator character, then group 3
   * holds the rest as the command. The second alternative, used when the first fails, puts the
   * whole line in group 4. E.g. "Done #ABC-5: fixed" gives group 1 "#ABC-5" and group 3 "fixed",
   * while "more text" gives group 4 "more text".
   */
  private static final String ISSUE_COMMAND_REGEX = ".*?([#\\^][a-zA-Z0-9_]+\\-\\d+(\\s*[,;]\\s*[#\\^][a-zA-Z0-9_]+\\-\\d+)*)[.:\"()?\\s]\\s*(.+)$|(.+?$)";
  /**
   * MULTILINE lets $ match at each line end. The dot never crosses a line break, but the separator
   * and the following \s* can, so an id alone on its line takes the next line as its command, e.g.
   * "#ABC-5\nfixed" gives group 3 "fixed".
   */
  public static final Pattern COMMAND_PATTERN = Pattern.compile(VcsChangeImpl.ISSUE_COMMAND_REGEX, Pattern.MULTILINE);
  /**
   * Captures an id without its # or ^ prefix, for comparison in containsTargetId.
   */
  private static final Pattern COMMAND_PREFIX_PATTERN = Pattern.compile("[#\\^]([a-zA-Z0-9_]+\\-\\d+)");
  public static final byte DEFAULT = 0;
  public static final byte MANUALLY_ATTACHED = 1;
  public static final byte DETACHED = 2;
  public static final byte LEGACY = 3;
  protected static Log log = LogFactory.getLog(VcsChangeImpl.class);

  /**
   * Registers this instance with DnqUtils under the VcsChange entity type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the entity and copies the DTO fields onto it. The single processor link gets the first
   * element of change.processors, and every element is also added to the processors link. If
   * processors stays empty, executeBeforeFlushTrigger deletes the change.
   */
  protected Entity _constructor(CommonChangeDTO change, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(entity, "issue", change.issue);
    DirectedAssociationSemantics.setToOne(entity, "processor", QueryOperations.getFirst(change.processors));
    Sequence.fromIterable(change.processors).visitAll(new IVisitor<Entity>() {
      public void visit(Entity item) {
        DirectedAssociationSemantics.createToMany(entity, "processors", item);
      }
    });
    PrimitiveAssociationSemantics.set(entity, "userName", change.userName, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", change.date);
    PrimitiveAssociationSemantics.setBlob(entity, "comment", change.comment);
    PrimitiveAssociationSemantics.set(entity, "version", change.version, String.class);
    PrimitiveAssociationSemantics.set(entity, "branch", change.branch, String.class);
    PrimitiveAssociationSemantics.set(entity, "files", change.files, Integer.class);
    DirectedAssociationSemantics.setToOne(entity, "user", change.user);
    DirectedAssociationSemantics.setToOne(entity, "noUserReason", change.noUserReason);
    DirectedAssociationSemantics.setToOne(entity, "noHubUserReason", change.noHubUserReason);
    PrimitiveAssociationSemantics.set(entity, "state", change.state, Byte.class);

    ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(new StatisticsFeatureDescription("vcs", entity.getType() + ".changeCreated"));

    // The per-user counter is incremented while change.user is the temporary server principal, and
    // the finally clears the principal even if the increment throws.
    if (!(EntityOperations.equals(change.user, null))) {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(change.user);
        ((StatisticsService) ServiceLocator.getBean("statService")).incForUser(new StatisticsFeatureDescription("vcs", entity.getType() + ".userResolved"));
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
    return entity;
  }

  /**
   * Only the user link gets a custom message, which lists the VCS changes pointing at the entity
   * via VcsConstraintErrorMessageUtil. Any other link gets the default violation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String linkName) {

    if ("user".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        @Override
        public Collection<String> getDescription() {
          return createPerTypeErrorMessage(new MessageBuilder() {
            @Override
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return VcsConstraintErrorMessageUtil.createReportAboutVcsChanges(linkedEntities, hasMore);
            }

          });
        }

      };

    }

    return new IncomingLinkViolation(linkName);
  }

  /**
   * Runs before each flush. A change with no processors is deleted. Otherwise a missing or removed
   * primary processor is replaced by the first processor not yet removed, and if every processor
   * is removed the old link is left unchanged.
   */
  @Override
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);

    if (AssociationSemantics.getToManySize(entity, "processors") == 0L) {
      EntityOperations.remove(entity);
    } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "processor"), null) || EntityOperations.isRemoved(AssociationSemantics.getToOne(entity, "processor"))) {
      Entity p = QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "processors")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it));
        }
      }));
      if (!(EntityOperations.equals(p, null))) {
        DirectedAssociationSemantics.setToOne(entity, "processor", p);
      }
    }
  }

  /**
   * Returns at once when the comment is null or empty. Lines are matched in order: a line whose
   * ids include this change's issue starts a command, and later lines without ids are collected as
   * that command's issue comment until the next id line. All commands are parsed first and
   * executed afterwards. Results are written only when at least one exists, so hasCommands stays
   * false otherwise.
   */
  public void executeCommands(final Entity user, final Entity entity) {
    if (VcsChangeImpl.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(entity, "comment"))) {
      return;
    }

    Matcher matcher = VcsChangeImpl.COMMAND_PATTERN.matcher(PrimitiveAssociationSemantics.getBlobAsString(entity, "comment"));
    final List<CommandExecutionInfo> execInfos = ListSequence.fromList(new ArrayList<CommandExecutionInfo>());
    boolean waitForComment = false;
    final List<String> issueCommentParts = ListSequence.fromList(new ArrayList<String>());
    // Each tuple holds the parsed commands, the start and end offsets of the command text within
    // the whole comment, the acting user, and the issue comment, which is filled in later through
    // _4.
    final List<Tuples._5<ICommandList, Integer, Integer, Entity, String>> commandsWithComments = ListSequence.fromList(new ArrayList<Tuples._5<ICommandList, Integer, Integer, Entity, String>>());

    while (matcher.find()) {
      final String issueIds = matcher.group(1);
      final String commentPart = matcher.group(4);

      if (issueIds != null) {
        // Any id line ends comment collection for the previous command, even if its ids name other
        // issues. The pieces gathered so far go to the last tuple, joined by newlines.
        waitForComment = false;
        if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
          ListSequence.fromList(commandsWithComments).last()._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
          ListSequence.fromList(issueCommentParts).clear();
        }
        // Id lines naming only other issues are skipped entirely, and the lines after them are not
        // collected because waitForComment is now false.
        if (((VcsChangeImpl) DnqUtils.getPersistentClassInstance(entity, "VcsChange")).containsTargetId(issueIds, entity)) {
          ((StatisticsService) ServiceLocator.getBean("statService")).incForInstance(new StatisticsFeatureDescription("vcs", entity.getType() + ".hasCommand"));
          int commandStart = matcher.start(3);
          int commandEnd = matcher.end(3);
          // Without a resolved user the command is not parsed. An error entry covering the command
          // text is recorded instead, and waitForComment stays false, so the following lines are
          // dropped.
          if (EntityOperations.equals(user, null)) {
            CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStart, commandEnd);
            execInfo.setErrorText(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Could_not_resolve_Youtrack_user", new Object[]{}));
            ListSequence.fromList(execInfos).addElement(execInfo);
          } else {
            waitForComment = true;
            ListSequence.fromList(commandsWithComments).addElement(MultiTuple.<ICommandList,Integer,Integer,Entity,String>from(parseCommandString(matcher.group(3), entity), commandStart, commandEnd, user, null));
          }
        }
      } else if (waitForComment) {
        // Example: "#ABC-5 fixed\nmore details\nand tests" gives the command "fixed" with the
        // issue comment "more details\nand tests".
        ListSequence.fromList(issueCommentParts).addElement(commentPart);
      }
    }
    // Hands the collected pieces to the last command when the comment ends. A tuple always exists
    // here, because pieces are only collected after one was added.
    if (ListSequence.fromList(issueCommentParts).isNotEmpty()) {
      ListSequence.fromList(commandsWithComments).last()._4(IterableUtils.join(ListSequence.fromList(issueCommentParts), "\n"));
    }
    // Execution happens through executeCommandsAndStoreInfos, which wraps each command list in its
    // own _Txn.evalNew call.
    for (Tuples._5<ICommandList, Integer, Integer, Entity, String> cc : ListSequence.fromList(commandsWithComments)) {
      ListSequence.fromList(execInfos).addSequence(Sequence.fromIterable(executeCommandsAndStoreInfos(cc._0(), cc._1(), cc._2(), cc._3(), cc._4(), entity)));
    }

    if (ListSequence.fromList(execInfos).isNotEmpty()) {
      PrimitiveAssociationSemantics.setBlob(entity, "commandExecutionInfos", CommandExecutionInfo.marshal(execInfos));
    }
  }

  /**
   * True when any # or ^ id in the list equals the change's issue id, ignoring case; e.g. "#abc-5,
   * ^XYZ-1" matches issue ABC-5 on the first id.
   */
  private boolean containsTargetId(String ids, final Entity entity) {
    Matcher matcher = COMMAND_PREFIX_PATTERN.matcher(ids);
    while (matcher.find()) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "issue"), "Issue")).getId(AssociationSemantics.getToOne(entity, "issue")).equalsIgnoreCase(matcher.group(1))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses with the change's issue as the only selected issue. The principal is the change's own
   * user link, not the user passed to executeCommands.
   */
  private ICommandList parseCommandString(final String command, final Entity entity) {
    Context context = new Context();
    context.setSelectedIssues(QueryOperations.singleton(AssociationSemantics.getToOne(entity, "issue")));
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "user"));
      return ((CommandService) ServiceLocator.getBean("commandService")).parse(command, context);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }

  /**
   * A list that already has parse errors is reported without running. Otherwise it runs in
   * _Txn.evalNew under the given user, and the issue comment is added in the same transaction only
   * if no cell reports an error. Any exception becomes one error entry spanning the whole command
   * text.
   */
  private Iterable<CommandExecutionInfo> executeCommandsAndStoreInfos(final ICommandList commandList, final int commandStringStart, final int commandStringEnd, final Entity user, final String issueComment, final Entity entity) {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      if (commandList.hasErrors()) {
        // command list is already in error state: report the errors without executing it
        return processCommandList(commandList, commandStringStart, entity);
      }
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

    final Entity hostIssue = AssociationSemantics.getToOne(entity, "issue");

    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Iterable<CommandExecutionInfo>>() {
          public Iterable<CommandExecutionInfo> invoke() {
            commandList.execute(false);

            // check if any commands failed
            // if they did, don't add the comment
            Iterable<CommandExecutionInfo> executionInfos = processCommandList(commandList, commandStringStart, entity);

            if (!(Sequence.fromIterable(executionInfos).any(new IWhereFilter<CommandExecutionInfo>() {
              public boolean accept(CommandExecutionInfo it) {
                return it.getIsError();
              }
            })) && issueComment != null && issueComment.length() > 0) {
              // record comment to the issue
              ((IssueImpl) DnqUtils.getPersistentClassInstance(hostIssue, "Issue")).addComment(issueComment, hostIssue);
            }

            return executionInfos;
          }

        });

      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart, commandStringEnd);
      // A WorkflowException gets its own localized template; any other exception uses the generic
      // command-failure text. Both include the exception message.
      execInfo.setErrorText((e instanceof WorkflowException ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VcsChange.Workflow_error_{0}", new Object[]{e.getMessage()}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange.Command_execution_failed_{error_message}", new Object[]{e.getMessage()})));
      return Sequence.singleton(execInfo);
    }
  }

  /**
   * Flattens every command's cells into results and shifts each cell's offsets by the command's
   * start in the comment; e.g. a command starting at 7 with a cell at 0..5 gives 7..12. Cells of
   * type 4 are left out, and only error cells carry text.
   */
  private Iterable<CommandExecutionInfo> processCommandList(final ICommandList commandList, final int commandStringStart, final Entity entity) {
    return Sequence.fromIterable(commandList.getCommands()).translate(new ITranslator2<ICommand, ICell>() {
      public Iterable<ICell> translate(ICommand command) {
        return command.getCells();
      }
    }).where(new IWhereFilter<ICell>() {
      public boolean accept(ICell cell) {
        return cell.getType() != 4;
      }
    }).select(new ISelector<ICell, CommandExecutionInfo>() {
      public CommandExecutionInfo select(ICell cell) {
        CommandExecutionInfo execInfo = new CommandExecutionInfo(commandStringStart + cell.getStart(), commandStringStart + cell.getEnd());
        if (cell.isError()) {
          execInfo.setErrorText(cell.getText());
        }
        return execInfo;
      }
    }).toListSequence();
  }

  /**
   * Returns at once when no stored result is an error. If the change has a noUserReason, the
   * BadUser message goes to the issue's first assignee or, failing that, the project leader, and
   * nothing is sent when neither exists. Otherwise the BadCommand message goes to the change's
   * user. Each template is rendered twice, once for the mail body and once for the Jabber body,
   * which is prefixed with the subject and a line break.
   */
  public void notifyOnError(final Entity entity) {
    if (Sequence.fromIterable(getCommandExecutionInfos(entity)).where(new IWhereFilter<CommandExecutionInfo>() {
      public boolean accept(CommandExecutionInfo it) {
        return it.getIsError();
      }
    }).isEmpty()) {
      return;
    }

    CommonChangeDTO dto = toDto(entity);
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "noUserReason"), null))) {
      Entity issue = AssociationSemantics.getToOne(entity, "issue");
      Entity assignee = QueryOperations.getFirst(((UserFields) ServiceLocator.getBean("userFields")).getIssueAssignees(issue));
      Entity user = (!(EntityOperations.equals(assignee, null)) ? assignee : AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "leader"));
      if (EntityOperations.equals(user, null)) {
        if (VcsChangeImpl.log.isInfoEnabled()) {
          VcsChangeImpl.log.info("Issue has neither assignee nor project leader");
        }
        return;
      }
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        notifyUser(user, new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(dto).append$IsForJabber(false).asString(), NotificationsMisc.getNotificationSubject() + "<br/>" + new BadUser_HtmlTemplateComponent(new HashMap()).append$Change(dto).append$IsForJabber(true).asString());
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(entity, "user"));
        notifyUser(AssociationSemantics.getToOne(entity, "user"), new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(dto).append$IsForJabber(false).asString(), NotificationsMisc.getNotificationSubject() + "<br/>" + new BadCommand_HtmlTemplateComponent(new HashMap()).append$Change(dto).append$IsForJabber(true).asString());
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    }
  }

  /**
   * The blob is written only when executeCommands produced at least one result, so this is false
   * for changes with no command for their issue.
   */
  public boolean hasCommands(Entity entity) {
    return VcsChangeImpl.isNotEmpty(PrimitiveAssociationSemantics.getBlobAsString(entity, "commandExecutionInfos"));
  }

  /**
   * A missing or empty blob yields an empty sequence. A blob that fails to unmarshal throws a
   * RuntimeException wrapping the IOException.
   */
  public Iterable<CommandExecutionInfo> getCommandExecutionInfos(Entity entity) {
    if (VcsChangeImpl.isEmpty(PrimitiveAssociationSemantics.getBlobAsString(entity, "commandExecutionInfos"))) {
      return Sequence.fromIterable(Collections.<CommandExecutionInfo>emptyList());
    }
    try {
      return CommandExecutionInfo.unmarshal(PrimitiveAssociationSemantics.getBlobAsString(entity, "commandExecutionInfos"));
    } catch (IOException ioException) {
      throw new RuntimeException(ioException);
    }
  }

  /**
   * Delegates to the ChangesProcessorImpl registered for the primary processor, so the processor
   * link must be set.
   */
  public CommonChangeDTO toDto(Entity entity) {
    return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "processor"), "ChangesProcessor")).toDto(entity, AssociationSemantics.getToOne(entity, "processor"));
  }

  /**
   * Static factory: fetches the registered VcsChange instance and builds the entity through
   * _constructor.
   */
  public static Entity constructor(CommonChangeDTO change) {
    return ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(change, __ENTITY_TYPE__);
  }

  /**
   * Sends only if the user's profile passes VcsMethods.isCCCNotificationsEnabled; otherwise it
   * only logs at info level. The send runs in its own _Txn.run, with the recipient as the
   * temporary principal.
   */
  public static void notifyUser(final Entity user, final String emailBody, final String jabberBody) {
    if (VcsMethods.isCCCNotificationsEnabled(AssociationSemantics.<Entity>getToOne(user, "profile"))) {
      if (VcsChangeImpl.log.isInfoEnabled()) {
        VcsChangeImpl.log.info("Sending VCS command notification to user " + PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
      }

      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((NotificationProvider) ServiceLocator.getBean("notificationProvider")).instantUnconditionalNotify(user, "c", user, null, NotificationsMisc.getNotificationHeader(), NotificationsMisc.getNotificationSubject(), emailBody, jabberBody);
          }
        });
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } else {
      if (VcsChangeImpl.log.isInfoEnabled()) {
        VcsChangeImpl.log.info("Will not send a VCS command notification to user '" + PrimitiveAssociationSemantics.get(user, "fullName", String.class, null) + "' since they've disabled the notifications in their profile");
      }
    }

  }

  /**
   * Null counts as empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }

}
