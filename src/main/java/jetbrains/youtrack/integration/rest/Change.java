/*
 * Builds the JAXB-annotated REST view of one VCS change from its stored entity and an already
 * built list of processor views. The constructor fills every field once through a private eval
 * method, each reading one property, link or blob of the entity. Only the processor fields use the
 * processors argument, which becomes both the full list and, through its first element, the single
 * processor. Execution infos are fetched through the VcsChange persistent class and wrapped one by
 * one in the REST CommandExecutionInfo type.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.User;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;

@XmlRootElement(
  name = "change"
)
@XmlType(
  name = "Change"
)
public class Change {
  @XmlAttribute(
    name = "userName"
  )
  private String userName;
  @XmlAttribute(
    name = "userNotFoundReason"
  )
  private byte userNotFoundReason;
  @XmlAttribute(
    name = "hubUserNotFoundReason"
  )
  private byte hubUserNotFoundReason;
  @XmlAttribute(
    name = "date"
  )
  private Long date;
  @XmlAttribute(
    name = "comment"
  )
  private String comment;
  @XmlAttribute(
    name = "version"
  )
  private String version;
  @XmlAttribute(
    name = "branch"
  )
  private String branch;
  @XmlAttribute(
    name = "filesCount"
  )
  private int filesCount;
  @XmlAttribute(
    name = "state"
  )
  private byte state;
  @XmlAttribute(
    name = "id"
  )
  private String id;
  /**
   * Holds the raw stored "id" property, which is distinct from the entity identifier kept in id;
   * it stays an Object because the value is read without a type.
   */
  @XmlAttribute(
    name = "tcId"
  )
  private Object tcId;
  @XmlElement(
    name = "user"
  )
  private User user;
  /**
   * Kept alongside processors so clients reading a single processor still get one: it is the first
   * element of processors, or null when the list is empty.
   */
  @XmlElement(
    name = "processor"
  )
  private ChangesProcessor processor;
  @XmlElement(
    name = "processors"
  )
  private List<ChangesProcessor> processors;
  @XmlElement(
    name = "executionInfos"
  )
  private List<CommandExecutionInfo> executionInfos;
  /**
   * Used by JAXB, which needs a no-argument constructor; every field keeps its default.
   */
  public Change() {
  }
  /**
   * The processors iterable is traversed up to three times (emptiness check, first element and the
   * copy), so it must yield the same items on each pass.
   */
  public Change(final Entity change, final Iterable<ChangesProcessor> processors) {
    this.userName = evalUserName(change, processors);
    this.userNotFoundReason = evalUserNotFoundReason(change, processors);
    this.hubUserNotFoundReason = evalHubUserNotFoundReason(change, processors);
    this.date = evalDate(change, processors);
    this.comment = evalComment(change, processors);
    this.version = evalVersion(change, processors);
    this.branch = evalBranch(change, processors);
    this.filesCount = evalFilesCount(change, processors);
    this.state = evalState(change, processors);
    this.id = evalId(change, processors);
    this.tcId = evalTcId(change, processors);
    this.user = evalUser(change, processors);
    this.processor = evalProcessor(change, processors);
    // Copied into a fresh ArrayList so the serialised list no longer depends on the caller's
    // iterable after construction.
    this.processors = ListSequence.fromListWithValues(new ArrayList<ChangesProcessor>(), evalProcessors(change, processors));
    // Copying into an ArrayList fixes the execution infos as they were when this view was built.
    this.executionInfos = ListSequence.fromListWithValues(new ArrayList<CommandExecutionInfo>(), evalExecutionInfos(change, processors));
  }
  public String getUserName() {
    return this.userName;
  }
  public byte getUserNotFoundReason() {
    return this.userNotFoundReason;
  }
  public byte getHubUserNotFoundReason() {
    return this.hubUserNotFoundReason;
  }
  public Long getDate() {
    return this.date;
  }
  public String getComment() {
    return this.comment;
  }
  public String getVersion() {
    return this.version;
  }
  public String getBranch() {
    return this.branch;
  }
  public int getFilesCount() {
    return this.filesCount;
  }
  public byte getState() {
    return this.state;
  }
  public String getId() {
    return this.id;
  }
  public Object getTcId() {
    return this.tcId;
  }
  public User getUser() {
    return this.user;
  }
  public ChangesProcessor getProcessor() {
    return this.processor;
  }
  public List<ChangesProcessor> getProcessors() {
    return this.processors;
  }
  public List<CommandExecutionInfo> getExecutionInfos() {
    return this.executionInfos;
  }
  private String evalUserName(final Entity change, final Iterable<ChangesProcessor> processors) {
    return PrimitiveAssociationSemantics.<String>get(change, "userName", String.class, null);
  }
  private byte evalUserNotFoundReason(final Entity change, final Iterable<ChangesProcessor> processors) {
    // A change without a reason, like a reason without a code, reads as code 0.
    Entity reason = AssociationSemantics.<Entity>getToOne(change, "noUserReason");
    return PrimitiveAssociationSemantics.<Byte>get(reason, "code", Byte.class, null);
  }
  private byte evalHubUserNotFoundReason(final Entity change, final Iterable<ChangesProcessor> processors) {
    // Same rule as the user-not-found reason: a missing code reads as 0.
    Entity reason = AssociationSemantics.<Entity>getToOne(change, "noHubUserReason");
    return PrimitiveAssociationSemantics.<Byte>get(reason, "code", Byte.class, null);
  }
  private Long evalDate(final Entity change, final Iterable<ChangesProcessor> processors) {
    // Read without a type hint and cast, so the date stays a boxed Long that may be null rather
    // than a primitive.
    return (Long)PrimitiveAssociationSemantics.get(change, "date", null);
  }
  private String evalComment(final Entity change, final Iterable<ChangesProcessor> processors) {
    // The comment is stored as a blob, so it is read through the blob accessor rather than as a
    // plain string property.
    return PrimitiveAssociationSemantics.getBlobAsString(change, "comment");
  }
  private String evalVersion(final Entity change, final Iterable<ChangesProcessor> processors) {
    return PrimitiveAssociationSemantics.<String>get(change, "version", String.class, null);
  }
  private String evalBranch(final Entity change, final Iterable<ChangesProcessor> processors) {
    return PrimitiveAssociationSemantics.<String>get(change, "branch", String.class, null);
  }
  private int evalFilesCount(final Entity change, final Iterable<ChangesProcessor> processors) {
    // Reads the "files" property; a missing value reads as 0.
    return PrimitiveAssociationSemantics.<Integer>get(change, "files", Integer.class, null);
  }
  private byte evalState(final Entity change, final Iterable<ChangesProcessor> processors) {
    // A missing "state" reads as 0.
    return PrimitiveAssociationSemantics.<Byte>get(change, "state", Byte.class, null);
  }
  private String evalId(final Entity change, final Iterable<ChangesProcessor> processors) {
    // The entity identifier, rendered as text, is what this view exposes as the change's id.
    return change.getId().toString();
  }
  private Object evalTcId(final Entity change, final Iterable<ChangesProcessor> processors) {
    return PrimitiveAssociationSemantics.get(change, "id", null);
  }
  private User evalUser(final Entity change, final Iterable<ChangesProcessor> processors) {
    // The "user" link is looked up twice; when it is absent no User view is built and the field
    // stays null.
    return EntityOperations.<Entity>equals(AssociationSemantics.<Entity>getToOne(change, "user"), null) ? null : new User(AssociationSemantics.<Entity>getToOne(change, "user"), false);
  }
  private ChangesProcessor evalProcessor(final Entity change, final Iterable<ChangesProcessor> processors) {
    // First processor view, or null for an empty list, which is what fills the single processor
    // element.
    return Sequence.fromIterable(processors).isNotEmpty() ? Sequence.fromIterable(processors).first() : null;
  }
  private Iterable<ChangesProcessor> evalProcessors(final Entity change, final Iterable<ChangesProcessor> processors) {
    return processors;
  }
  private Iterable<CommandExecutionInfo> evalExecutionInfos(final Entity change, final Iterable<ChangesProcessor> processors) {
    // Persistence records are mapped in the order getCommandExecutionInfos returns them, one REST
    // object per record.
    return Sequence.fromIterable(((VcsChangeImpl)DnqUtils.getPersistentClassInstance(change, "VcsChange")).getCommandExecutionInfos(change)).<CommandExecutionInfo>select(new ISelector<jetbrains.charisma.teamcity.persistence.CommandExecutionInfo, CommandExecutionInfo>() {
      public CommandExecutionInfo select(jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
        return new CommandExecutionInfo(info);
      }
    });
  }
}
