/*
 * Plain data carrier for one build: id, number, status, related issue ids, optional start, type
 * and branch.
 */
package jetbrains.youtrack.integration.build;

import java.util.Set;

public class CommonBuildDTO {

  public long id;
  public String number;
  public BuildStatus status;
  public Set<String> relatedIssues;
  public Long start;
  public BuildType type;
  public String branch;
  public boolean defaultBranch;

}
