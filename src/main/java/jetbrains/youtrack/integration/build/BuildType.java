/*
 * Pairs a build type's identifier with its display name as plain public fields.
 */
package jetbrains.youtrack.integration.build;

public class BuildType {
  public String id;
  public String name;

  public BuildType(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
