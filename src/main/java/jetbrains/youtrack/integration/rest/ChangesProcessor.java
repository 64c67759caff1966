/*
 * Builds the REST view of one changes processor from its stored entity and a separately supplied
 * map of parameters. The constructor evaluates each field once through a private eval method:
 * identity and type come from the entity itself, enabled and the server URL from its properties
 * and links. The running flag and both messages come from the ProgressStateHolder bean rather than
 * from the entity. The parameter map is turned into a list of name-value Parameter objects.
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

import jetbrains.charisma.rest.ProjectShort;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.misc.ProgressStateHolder;

@XmlRootElement(
  name = "processor"
)
@XmlType(
  name = "ChangesProcessor"
)
public class ChangesProcessor {
  @XmlAttribute(
    name = "id"
  )
  private String id;
  /**
   * Serialised under the "$type" attribute and filled with the entity's type name, so clients can
   * tell processor kinds apart.
   */
  @XmlAttribute(
    name = "$type"
  )
  private String type;
  @XmlAttribute(
    name = "enabled"
  )
  private boolean enabled;
  @XmlAttribute(
    name = "isRunning"
  )
  private boolean isRunning;
  @XmlAttribute(
    name = "progressMessage"
  )
  private String progressMessage;
  @XmlAttribute(
    name = "stateMessage"
  )
  private String stateMessage;
  @XmlElement(
    name = "project"
  )
  private ProjectShort project;
  @XmlElement(
    name = "params"
  )
  private List<Parameter> params;
  @XmlElement(
    name = "serverUrl"
  )
  private String serverUrl;
  /**
   * No-argument constructor for JAXB; all fields keep their defaults.
   */
  public ChangesProcessor() {
  }
  public ChangesProcessor(final Entity cp, final Map<String, String> params) {
    this.id = evalId(cp, params);
    this.type = eval_type(cp, params);
    this.enabled = evalEnabled(cp, params);
    this.isRunning = evalIsRunning(cp, params);
    this.progressMessage = evalProgressMessage(cp, params);
    this.stateMessage = evalStateMessage(cp, params);
    this.project = evalProject(cp, params);
    // The params map is not read from the entity; whatever the caller passes becomes the
    // serialised parameter list.
    this.params = ListSequence.fromListWithValues(new ArrayList<Parameter>(), evalParams(cp, params));
    this.serverUrl = evalServerUrl(cp, params);
  }
  public String getId() {
    return this.id;
  }
  public String get_type() {
    return this.type;
  }
  public boolean getEnabled() {
    return this.enabled;
  }
  public boolean getIsRunning() {
    return this.isRunning;
  }
  public String getProgressMessage() {
    return this.progressMessage;
  }
  public String getStateMessage() {
    return this.stateMessage;
  }
  public ProjectShort getProject() {
    return this.project;
  }
  public List<Parameter> getParams() {
    return this.params;
  }
  public String getServerUrl() {
    return this.serverUrl;
  }
  private String evalId(final Entity cp, final Map<String, String> params) {
    return cp.getId().toString();
  }
  private String eval_type(final Entity cp, final Map<String, String> params) {
    return cp.getType();
  }
  private boolean evalEnabled(final Entity cp, final Map<String, String> params) {
    // A processor without an "enabled" value reads as disabled.
    return PrimitiveAssociationSemantics.<Boolean>get(cp, "enabled", Boolean.class, null);
  }
  private boolean evalIsRunning(final Entity cp, final Map<String, String> params) {
    // The bean is looked up by name in each of the three progress methods; the values are copied
    // into fields, so they show the state at the moment of construction.
    return ((ProgressStateHolder)ServiceLocator.getBean("progressStateHoder")).isRunning(cp);
  }
  private String evalProgressMessage(final Entity cp, final Map<String, String> params) {
    return ((ProgressStateHolder)ServiceLocator.getBean("progressStateHoder")).getProgressMessage(cp);
  }
  private String evalStateMessage(final Entity cp, final Map<String, String> params) {
    return ((ProgressStateHolder)ServiceLocator.getBean("progressStateHoder")).getStateMessage(cp);
  }
  private ProjectShort evalProject(final Entity cp, final Map<String, String> params) {
    // Only a short project view is embedded, built from the "project" link.
    return new ProjectShort(AssociationSemantics.<Entity>getToOne(cp, "project"));
  }
  private Iterable<Parameter> evalParams(final Entity cp, final Map<String, String> params) {
    return MapSequence.fromMap(params).<Parameter>select(new ISelector<IMapping<String, String>, Parameter>() {
      public Parameter select(IMapping<String, String> e) {
        // One Parameter per map entry, key as name and value as value, in the map's iteration
        // order.
        return new Parameter(e.key(), e.value());
      }
    });
  }
  private String evalServerUrl(final Entity cp, final Map<String, String> params) {
    // The URL comes from the linked "server" entity, not from the processor itself.
    return PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cp, "server"), "url", String.class, null);
  }
}
