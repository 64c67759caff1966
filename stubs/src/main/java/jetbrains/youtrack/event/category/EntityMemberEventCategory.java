// Stand-in for the issue tracker's activity stream (the host is not available here).
// A category of changes to one member of entities of one type.
package jetbrains.youtrack.event.category;

public interface EntityMemberEventCategory {
  String getEntityType();

  String getAcceptedMemberName();
}
