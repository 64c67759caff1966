/*
 * Records a command's outcome as start and end positions, an error flag and optional error text,
 * and converts lists of them to and from storage. serialize and deserialize use the deprecated
 * binary form: a count, then the objects written through writeExternal and read back through
 * readExternal. marshal and unmarshal use JSON through Jackson, which goes through the getters and
 * setters.
 */
package jetbrains.charisma.teamcity.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CommandExecutionInfo implements Externalizable {

  private static final long serialVersionUID = -5709006385987370604L;

  private String errorText;
  private int myStart;
  private int myEnd;
  private boolean myIsError;

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Externalizable and Jackson both create instances through this public no-argument constructor
   * before they fill the fields.
   */
  public CommandExecutionInfo() {
  }

  public CommandExecutionInfo(int start, int end) {
    setStart(start);
    setEnd(end);
  }

  /**
   * Also raises the error flag, so any call to this setter, even with null, marks the entry as
   * failed.
   */
  public void setErrorText(String errorText) {
    setIsError(true);
    this.errorText = errorText;
  }

  public String getErrorText() {
    return errorText;
  }

  /**
   * Reads in the same order writeExternal writes: start, end, flag, text. errorText is set
   * directly so that setErrorText does not override the stored flag.
   */
  @Deprecated
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    setStart(in.readInt());
    setEnd(in.readInt());
    setIsError(in.readBoolean());
    errorText = (String) in.readObject();
  }

  @Deprecated
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(getStart());
    out.writeInt(getEnd());
    out.writeBoolean(getIsError());
    out.writeObject(errorText);
  }

  public int getStart() {
    return myStart;
  }

  public void setStart(int value) {
    myStart = value;
  }

  public int getEnd() {
    return myEnd;
  }

  public void setEnd(int value) {
    myEnd = value;
  }

  public boolean getIsError() {
    return myIsError;
  }

  public void setIsError(boolean value) {
    myIsError = value;
  }

  @Deprecated
  public static Iterable<CommandExecutionInfo> deserialize(InputStream inputStream) throws IOException {
    ObjectInputStream in = new ObjectInputStream(inputStream);
    int size = in.readInt();
    List<CommandExecutionInfo> ret = ListSequence.fromList(new ArrayList<CommandExecutionInfo>(size));
    try {
      for (int count = 0; count < size; count++) {
        ListSequence.fromList(ret).addElement((CommandExecutionInfo) in.readObject());
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    in.close();
    return ret;
  }

  @Deprecated
  public static InputStream serialize(Iterable<CommandExecutionInfo> commandExecutionInfos) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(baos);

    // The input is iterated twice, once to count and once to write, so it must yield the same
    // elements both times.
    out.writeInt(Sequence.fromIterable(commandExecutionInfos).count());
    for (CommandExecutionInfo info : Sequence.fromIterable(commandExecutionInfos)) {
      out.writeObject(info);
    }
    out.flush();
    out.close();

    return new ByteArrayInputStream(baos.toByteArray());
  }

  public static String marshal(Iterable<CommandExecutionInfo> infos) {
    try {
      return OBJECT_MAPPER.writeValueAsString(infos);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * TypeReference keeps the element type, so the items come back as CommandExecutionInfo objects
   * rather than maps.
   */
  public static Iterable<CommandExecutionInfo> unmarshal(String text) throws IOException {
    return OBJECT_MAPPER.readValue(text, new TypeReference<List<CommandExecutionInfo>>() {
    });
  }
}
