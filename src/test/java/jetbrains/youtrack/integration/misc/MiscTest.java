/*
 * Checks three small helpers directly with literal inputs: branch-spec matching and line
 * validation, turning an exception chain into a localized error message, and the holder that
 * tracks one run per changes processor. Each test calls the helper and asserts on the returned
 * value. Only the progress test needs an entity, which it creates in a session opened on a freshly
 * reset store.
 */
package jetbrains.youtrack.integration.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import org.junit.jupiter.api.Test;

class MiscTest {
  @Test
  void branchSpecCapturesTheStarredPartAndLetsTheMostSpecificRuleWin() {
    // The starred part inside the parentheses is what match returns, so refs/heads/main yields
    // main.
    assertEquals("main", BranchSpec.match("+:refs/heads/(*)", "refs/heads/main"));
    // Text after the group must match literally: x-final captures x, while refs/heads/original has
    // no -final suffix and gives null.
    assertEquals("x", BranchSpec.match("+:refs/heads/(*)-final", "refs/heads/x-final"));
    assertNull(BranchSpec.match("+:refs/heads/(*)-final", "refs/heads/original"));
    // Rules are newline-separated and the # line is ignored; the exclusion names main exactly, so
    // it beats the wildcard include for main while other branches still match.
    String spec = "+:refs/heads/(*)\n-:refs/heads/main\n# comment";
    assertNull(BranchSpec.match(spec, "refs/heads/main"));
    // The ref is matched ignoring case and trailing whitespace, and the capture comes back
    // lower-cased: Refs/Heads/Dev with a trailing space gives dev.
    assertEquals("dev", BranchSpec.match(spec, "Refs/Heads/Dev "));
    // A group with no star returns its literal text.
    assertEquals("v1", BranchSpec.match("+:refs/tags/(v1)", "refs/tags/v1"));
    // Without parentheses, the part matched by the star is returned.
    assertEquals("feature", BranchSpec.match("+:refs/heads/*", "refs/heads/feature"));
    assertNull(BranchSpec.match("+:refs/heads/(*)", "refs/tags/x"));
    // A spec with no rules passes the whole ref through unchanged.
    assertEquals("anything", BranchSpec.match("# only a comment", "anything"));
  }

  @Test
  void branchSpecRejectsMalformedLines() {
    // check yields one boolean per line, and a blank line counts as valid.
    assertEquals(List.of(true), Sequence.fromIterable(BranchSpec.check(" ")).toListSequence());
    // Only the first line is well formed; the rest are a line without a +: or -: prefix, an extra
    // opening parenthesis, an unclosed group, an empty group, and a bare star followed by a group.
    assertEquals(List.of(true, false, false, false, false, false), Sequence.fromIterable(BranchSpec.check(
        "+:a/(*)\nrefs/heads/x\n+:a/((*)\n+:a/(*\n+:a/()\n+:a/*(b)")).toListSequence());
    // One malformed line makes match return null for the whole spec, even though the first rule
    // would match.
    assertNull(BranchSpec.match("+:refs/heads/(*)\n+:refs/(x", "refs/heads/main"));
  }

  @Test
  void exceptionOutputNamesTheDeepestCause() {
    // A NullPointerException maps to the generic unknown-error key rather than the caused-by key.
    LocalizationObject npe = ExceptionOutputUtils.createLocalizationObject(new NullPointerException("x"));
    assertEquals("TeamcityRest.Unknown_error", npe.getKey());
    // With four levels, the argument joins the class of the third exception to the message of the
    // fourth.
    Exception chain = new RuntimeException("top", new RuntimeException("first", new IllegalStateException("second", new RuntimeException("deepest"))));
    LocalizationObject o = ExceptionOutputUtils.createLocalizationObject(chain);
    assertEquals("TeamcityRest.Error_caused_by_{0}", o.getKey());
    assertEquals("java.lang.IllegalStateException:deepest", o.getArgs()[0]);
    // With two levels, the cause's message alone is used, and with one level the exception's own
    // message is used.
    assertEquals("first", ExceptionOutputUtils.createLocalizationObject(new RuntimeException("top", new RuntimeException("first"))).getArgs()[0]);
    assertEquals("top", ExceptionOutputUtils.createLocalizationObject(new RuntimeException("top")).getArgs()[0]);
    assertEquals("logic", ExceptionOutputUtils.createLocalizationObject(new LogicException("logic")).getArgs()[0]);
    // When the deepest exception has no message, the argument falls back to second, the message of
    // the exception above it.
    Exception silent = new RuntimeException("top", new RuntimeException("first", new IllegalStateException("second", new RuntimeException())));
    assertEquals("second", ExceptionOutputUtils.createLocalizationObject(silent).getArgs()[0]);
  }

  @Test
  void progressStateHolderAllowsOneRunAtATime() {
    Entity processor = TransientEntityStore.reset().beginSession().newEntity("ChangesProcessor");
    ProgressStateHolder holder = new ProgressStateHolder();
    assertTrue(holder.startRun(processor));
    // A second start while a run is active returns false.
    assertFalse(holder.startRun(processor));
    assertTrue(holder.isRunning(processor));
    holder.setProgressMessage(processor, "1 of 2");
    holder.setStateMessage(processor, "done");
    assertEquals("1 of 2", holder.getProgressMessage(processor));
    // A null progress message reads back as an empty string, and the state message is unaffected.
    holder.setProgressMessage(processor, null);
    assertEquals("", holder.getProgressMessage(processor));
    assertEquals("done", holder.getStateMessage(processor));
    holder.endRun(processor);
    assertFalse(holder.isRunning(processor));
    // After endRun the same processor may start again.
    assertTrue(holder.startRun(processor));
  }
}
