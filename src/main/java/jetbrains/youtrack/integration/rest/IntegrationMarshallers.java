/*
 * Picks the IntegrationMarshaller for an entity or a type name from an injected list. The REST
 * resources obtain this registry through the service locator under the bean name "marshallers".
 */
package jetbrains.youtrack.integration.rest;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class IntegrationMarshallers {
  private List<IntegrationMarshaller> myServerMarshallers;

  public IntegrationMarshaller getMarshaller(Entity e) {
    return getMarshaller(e.getType());
  }

  /**
   * Scans the list in order and returns the first marshaller whose type name equals entityType, so
   * when two entries share a name the earlier one wins.
   */
  public IntegrationMarshaller getMarshaller(final String entityType) {
    return ListSequence.fromList(getServerMarshallers()).findFirst(new IWhereFilter<IntegrationMarshaller>() {
      public boolean accept(IntegrationMarshaller it) {
        return eq(it.getTypeName(), entityType);
      }
    });
  }

  public List<IntegrationMarshaller> getServerMarshallers() {
    return myServerMarshallers;
  }

  public void setServerMarshallers(List<IntegrationMarshaller> value) {
    myServerMarshallers = value;
  }

  /**
   * Null-safe equality: two nulls match, and null never equals a non-null value.
   */
  private static boolean eq(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
