/*
 * Wraps a storage entry entity as an entry element that exposes only its name, read from the
 * entity's "name" property when the object is constructed; the no-argument constructor serves the
 * XML binder.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "entry")
@XmlType(name = "StorageEntryShort")
public class StorageEntryShort {

  @XmlAttribute(name = "name")
  private String name;

  public StorageEntryShort() {
  }

  public StorageEntryShort(final Entity se) {
    this.name = evalName(se);
  }

  public String getName() {
    return name;
  }

  private String evalName(final Entity se) {
    return PrimitiveAssociationSemantics.get(se, "name", String.class, null);
  }
}
