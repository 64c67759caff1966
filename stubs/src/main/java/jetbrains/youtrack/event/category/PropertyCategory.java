// Stand-in for the issue tracker's activity stream (the host is not available here).
// Marks a category whose member is a property.
package jetbrains.youtrack.event.category;

public interface PropertyCategory {
}
