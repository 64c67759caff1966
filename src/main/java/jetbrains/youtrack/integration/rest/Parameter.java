/*
 * A key/value pair that binds to a param element with key and value attributes; the two-argument
 * constructor stores both unchanged, and the no-argument constructor serves the XML binder.
 */
package jetbrains.youtrack.integration.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "param")
@XmlType(name = "Parameter")
public class Parameter {

  @XmlAttribute(name = "key")
  private String key;

  @XmlAttribute(name = "value")
  private String value;

  public Parameter() {
  }

  public Parameter(final String key, final String value) {
    this.key = evalKey(key, value);
    this.value = evalValue(key, value);
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  private String evalKey(final String key, final String value) {
    return key;
  }

  private String evalValue(final String key, final String value) {
    return value;
  }
}
