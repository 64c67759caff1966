package jetbrains.youtrack.integration.vcs.ui;

import java.util.Collections;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The renderers of the integration kinds, found by name. A name no kind registered gets a
 * renderer with no processors.
 */
public class ChangeRenderers {
  private List<ChangeRenderer> myRenderers = Collections.emptyList();

  public ChangeRenderer getByName(final String name) {
    ChangeRenderer renderer = ListSequence.fromList(myRenderers).findFirst(new IWhereFilter<ChangeRenderer>() {
      public boolean accept(ChangeRenderer it) {
        return it.getName().equals(name);
      }
    });
    return (renderer != null ? renderer : new ChangeRenderer(name, null));
  }

  public void setRenderers(List<ChangeRenderer> renderers) {
    myRenderers = renderers;
  }

  /**
   * Renders the changes of one integration kind, whose processors are of one entity type.
   */
  public static class ChangeRenderer {
    private final String myName;
    private final String myProcessorType;

    public ChangeRenderer(String name, String processorType) {
      myName = name;
      myProcessorType = processorType;
    }

    public String getName() {
      return myName;
    }

    public Iterable<Entity> availableProcessors() {
      return (myProcessorType == null ? Collections.<Entity>emptyList() : QueryOperations.<Entity>queryGetAll(myProcessorType));
    }
  }
}
