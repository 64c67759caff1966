// Stand-in for the entity store's entity (the real store is not available here).
package jetbrains.exodus.entitystore;

public interface Entity {
  String getType();

  EntityId getId();

  String toIdString();

  Comparable getProperty(String name);

  boolean setProperty(String name, Comparable value);

  String getBlobString(String name);

  boolean setBlobString(String name, String value);

  Entity getLink(String name);

  boolean setLink(String name, Entity target);

  boolean addLink(String name, Entity target);

  boolean deleteLink(String name, Entity target);

  Iterable<Entity> getLinks(String name);
}
