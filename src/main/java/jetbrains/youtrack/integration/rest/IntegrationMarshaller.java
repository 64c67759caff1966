package jetbrains.youtrack.integration.rest;

import java.util.Map;

/**
 * Adapts one entity type to string-map parameters. Removal, construction and modification are all
 * refused unless a subclass overrides the matching allow method.
 */
public abstract class IntegrationMarshaller<T> {
  private String myTypeName;

  public abstract Map<String, String> getAdditionalParams(T server);

  public abstract void setAdditionalParams(T server, Map<String, String> p);

  public boolean allowRemoval(T server) {
    return false;
  }

  public boolean allowConstruction() {
    return false;
  }

  public boolean allowModification(T server) {
    return false;
  }

  public String getTypeName() {
    return myTypeName;
  }

  public void setTypeName(String value) {
    myTypeName = value;
  }
}
