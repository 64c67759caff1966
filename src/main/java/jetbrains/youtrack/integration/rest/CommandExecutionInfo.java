/*
 * Copies one stored command execution record into a flat JAXB-annotated REST object with an error
 * flag, start and end values and error text. The constructor reads each value once from the
 * persistence class of the same simple name, which is why that type is written fully qualified
 * throughout.
 */
package jetbrains.youtrack.integration.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "info"
)
@XmlType(
  name = "CommandExecutionInfo"
)
public class CommandExecutionInfo {
  @XmlAttribute(
    name = "isError"
  )
  private boolean isError;
  @XmlAttribute(
    name = "start"
  )
  private int start;
  @XmlAttribute(
    name = "end"
  )
  private int end;
  @XmlAttribute(
    name = "errorText"
  )
  private String errorText;
  /**
   * Needed by JAXB; leaves the flag false, both ints 0 and the text null.
   */
  public CommandExecutionInfo() {
  }
  /**
   * Values are copied at construction, so later changes to the source record are not reflected in
   * this object.
   */
  public CommandExecutionInfo(final jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
    this.isError = evalIsError(info);
    this.start = evalStart(info);
    this.end = evalEnd(info);
    this.errorText = evalErrorText(info);
  }
  public boolean getIsError() {
    return this.isError;
  }
  public int getStart() {
    return this.start;
  }
  public int getEnd() {
    return this.end;
  }
  public String getErrorText() {
    return this.errorText;
  }
  private boolean evalIsError(final jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
    return info.getIsError();
  }
  private int evalStart(final jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
    return info.getStart();
  }
  private int evalEnd(final jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
    return info.getEnd();
  }
  private String evalErrorText(final jetbrains.charisma.teamcity.persistence.CommandExecutionInfo info) {
    return info.getErrorText();
  }
}
