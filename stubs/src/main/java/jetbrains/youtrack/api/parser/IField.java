// Stand-in for the issue tracker's activity stream (the host is not available here).
// A field of the search and command language.
package jetbrains.youtrack.api.parser;

import java.util.Collection;
import jetbrains.exodus.entitystore.Entity;

public interface IField {
  Iterable<FieldAlias> getAliases();

  String getPresentation();

  boolean acceptsFieldValue(IContext context, IContext.Activity activity, Collection<Entity> projects, IFieldValue<?> value);

  Iterable<Entity> filter(IFieldValue<?> value, IContext context, Entity me);

  boolean matchesIssue(Entity issue, IFieldValue<?> value, IContext context, Entity me);
}
