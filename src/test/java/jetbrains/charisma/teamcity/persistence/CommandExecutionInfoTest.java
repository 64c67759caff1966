/*
 * Checks that a list of command execution infos survives both the JSON marshal and unmarshal pair
 * and the older serialize and deserialize pair, keeping the order, the ranges, the error flag and
 * the error text.
 */
package jetbrains.charisma.teamcity.persistence;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CommandExecutionInfoTest {
  private static List<CommandExecutionInfo> infos() {
    CommandExecutionInfo failed = new CommandExecutionInfo(3, 10);
    // Only this info gets an error text, and the assertions expect exactly it to read back as an
    // error, while the other reads back with a null text and no error.
    failed.setErrorText("Unknown command");
    return List.of(new CommandExecutionInfo(0, 2), failed);
  }

  private static void assertSame(Iterable<CommandExecutionInfo> read) {
    List<CommandExecutionInfo> list = new ArrayList<CommandExecutionInfo>();
    read.forEach(list::add);
    // The order matters: the range 0 to 2 must come back first.
    assertEquals(2, list.size());
    assertEquals(0, list.get(0).getStart());
    assertEquals(2, list.get(0).getEnd());
    assertFalse(list.get(0).getIsError());
    assertNull(list.get(0).getErrorText());
    assertEquals(3, list.get(1).getStart());
    assertEquals(10, list.get(1).getEnd());
    assertTrue(list.get(1).getIsError());
    assertEquals("Unknown command", list.get(1).getErrorText());
  }

  @Test
  void jsonFormatRoundTrips() throws Exception {
    assertSame(CommandExecutionInfo.unmarshal(CommandExecutionInfo.marshal(infos())));
  }

  @Test
  void legacySerializedFormatRoundTrips() throws Exception {
    assertSame(CommandExecutionInfo.deserialize(CommandExecutionInfo.serialize(infos())));
  }
}
