package jetbrains.youtrack.integration.vcs;

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Carries one change between a server, the stored VcsChange entity and the views. source and id
 * are the stored change, or null for a change not attached yet.
 */
public class CommonChangeDTO {
  public Entity issue;
  public Iterable<Entity> processors;
  public Entity source;
  public Entity id;
  public Entity user;
  public Entity noUserReason;
  public Entity noHubUserReason;
  public String userName;
  public String comment;
  public String version;
  public String branch;
  public Long date;
  public int files;
  public byte state;
  public Iterable<CommandExecutionInfo> commandExecutionInfos;

  public boolean hasCommands() {
    return Sequence.fromIterable(commandExecutionInfos).isNotEmpty();
  }
}
