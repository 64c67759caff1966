// Stand-in VCS integration kind (the real per-server integrations are not in this repository): a
// server whose url is a local git repository on this machine.
// The kind's beans: its persistent classes, its marshallers (a server's "name", a processor's
// "serverUrl" and "branchSpec") and its renderer.
package jetbrains.youtrack.integration.localgit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.rest.IntegrationMarshaller;
import jetbrains.youtrack.integration.vcs.ui.ChangeRenderers;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LocalGitKind {
  @Bean(initMethod = "run")
  public LocalGitServerImpl localGitServerImpl() {
    return new LocalGitServerImpl();
  }

  @Bean(initMethod = "run")
  public LocalGitChangesProcessorImpl localGitChangesProcessorImpl() {
    return new LocalGitChangesProcessorImpl();
  }

  @Bean
  public IntegrationMarshaller<Entity> localGitServerMarshaller() {
    return new PropertyMarshaller("LocalGitServer", "name");
  }

  @Bean
  public IntegrationMarshaller<Entity> localGitProcessorMarshaller() {
    return new ProcessorMarshaller();
  }

  @Bean
  public ChangeRenderers.ChangeRenderer localGitRenderer() {
    return new ChangeRenderers.ChangeRenderer("HostedVCS", "LocalGitChangesProcessor");
  }

  /**
   * Reads and writes one string property as the additional parameter of that name.
   */
  public static class PropertyMarshaller extends IntegrationMarshaller<Entity> {
    private final String property;

    public PropertyMarshaller(String typeName, String property) {
      this.property = property;
      setTypeName(typeName);
    }

    public Map<String, String> getAdditionalParams(Entity e) {
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put(property, PrimitiveAssociationSemantics.get(e, property, String.class, null));
      return params;
    }

    public void setAdditionalParams(Entity e, Map<String, String> params) {
      if (params.containsKey(property)) {
        PrimitiveAssociationSemantics.set(e, property, params.get(property), String.class);
      }
    }

    public boolean allowRemoval(Entity e) {
      return true;
    }

    public boolean allowConstruction() {
      return true;
    }

    public boolean allowModification(Entity e) {
      return true;
    }
  }

  /**
   * A processor's server, named by its url, and its branch spec.
   */
  public static class ProcessorMarshaller extends PropertyMarshaller {
    public ProcessorMarshaller() {
      super("LocalGitChangesProcessor", "branchSpec");
    }

    public Map<String, String> getAdditionalParams(Entity e) {
      Map<String, String> params = new LinkedHashMap<String, String>();
      params.put("serverUrl", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(e, "server"), "url", String.class, null));
      params.putAll(super.getAdditionalParams(e));
      return params;
    }

    public void setAdditionalParams(Entity e, Map<String, String> params) {
      if (params.containsKey("serverUrl")) {
        DirectedAssociationSemantics.setToOne(e, "server", QueryOperations.getFirst(QueryOperations.query(null, "LocalGitServer", new PropertyEqual("url", params.get("serverUrl")))));
      }
      super.setAdditionalParams(e, params);
    }
  }
}
