/*
 * Builds a serializable snapshot of a server entity for XML or JSON output. The constructor
 * computes each field once from the entity, a parameter map and already-built processor beans, and
 * the getters only return those values. Entity data (id, type, enabled, url, SSL key name) is read
 * directly. Parameters and processors come from the caller and are copied into fresh lists.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

@XmlRootElement(name = "server")
@XmlType(name = "Server")
public class Server {

  @XmlAttribute(name = "id")
  private String id;

  /**
   * Carries the entity's type name under the attribute "$type".
   */
  @XmlAttribute(name = "$type")
  private String type;

  @XmlAttribute(name = "enabled")
  private boolean enabled;

  @XmlAttribute(name = "url")
  private String url;

  @XmlElement(name = "sslKey")
  private StorageEntryShort sslKey;

  @XmlElement(name = "params")
  private List<Parameter> params;

  @XmlElement(name = "processor")
  private List<ChangesProcessor> processor;

  public Server() {
  }

  /**
   * Fields are filled in declaration order by the eval helpers. The params map and processors are
   * used only by the helpers for those two fields, and the others ignore them.
   */
  public Server(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    this.id = evalId(server, params, processors);
    this.type = eval_type(server, params, processors);
    this.enabled = evalEnabled(server, params, processors);
    this.url = evalUrl(server, params, processors);
    this.sslKey = evalSslKey(server, params, processors);
    // Each map entry becomes one Parameter, in the map's iteration order. The result goes into a
    // new ArrayList so the bean owns its list.
    this.params = ListSequence.<Parameter>fromListWithValues(new ArrayList<Parameter>(), evalParams(server, params, processors));
    // The processor beans are copied into a new list, so changes to the caller's iterable after
    // construction are not seen here.
    this.processor = ListSequence.<ChangesProcessor>fromListWithValues(new ArrayList<ChangesProcessor>(), evalProcessor(server, params, processors));
  }

  public String getId() {
    return id;
  }

  public String get_type() {
    return type;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public String getUrl() {
    return url;
  }

  public StorageEntryShort getSslKey() {
    return sslKey;
  }

  public List<Parameter> getParams() {
    return params;
  }

  public List<ChangesProcessor> getProcessor() {
    return processor;
  }

  private String evalId(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    // The entity id's string form serves as the bean id.
    return server.getId().toString();
  }

  private String eval_type(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    return server.getType();
  }

  private boolean evalEnabled(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    // A missing "enabled" value reads as disabled.
    return PrimitiveAssociationSemantics.get(server, "enabled", Boolean.class, null);
  }

  private String evalUrl(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    return PrimitiveAssociationSemantics.get(server, "url", String.class, null);
  }

  private StorageEntryShort evalSslKey(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    // The SSL key is reduced to just the linked storage entry's name.
    return new StorageEntryShort(AssociationSemantics.<Entity>getToOne(server, "sslKey"));
  }

  private Iterable<Parameter> evalParams(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    return MapSequence.fromMap(params).select(new ISelector<IMapping<String, String>, Parameter>() {
      public Parameter select(IMapping<String, String> it) {
        return new Parameter(it.key(), it.value());
      }
    });
  }

  private Iterable<ChangesProcessor> evalProcessor(final Entity server, final Map<String, String> params, final Iterable<ChangesProcessor> processors) {
    return processors;
  }
}
