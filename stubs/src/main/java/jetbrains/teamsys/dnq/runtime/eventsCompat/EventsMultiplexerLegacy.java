// Stand-in for the legacy persistence layer's entity listeners (the real library is not available
// here). After each flush, listeners of a type (or a base type) hear of updated entities, with
// the entity as it was before, and of added ones.
package jetbrains.teamsys.dnq.runtime.eventsCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;

public class EventsMultiplexerLegacy {
  private static EventsMultiplexerLegacy instance;
  private final TransientEntityStore store;
  private final List<Pair<String, EntityAdapter<Entity>>> listeners = new CopyOnWriteArrayList<Pair<String, EntityAdapter<Entity>>>();

  private EventsMultiplexerLegacy(TransientEntityStore store) {
    this.store = store;
    store.addFlushListener(this::flushed);
  }

  public static synchronized EventsMultiplexerLegacy getInstance() {
    if (instance == null || instance.store != TransientEntityStore.getInstance()) {
      instance = new EventsMultiplexerLegacy(TransientEntityStore.getInstance());
    }
    return instance;
  }

  public void addListener(String entityType, EntityAdapter<Entity> listener) {
    listeners.add(new Pair<String, EntityAdapter<Entity>>(entityType, listener));
  }

  private void flushed(List<Entity> added, List<Entity[]> updated, List<Entity> removed) {
    for (Pair<String, EntityAdapter<Entity>> listener : listeners) {
      for (Entity[] change : updated) {
        if (store.isA(change[1].getType(), listener.getFirst())) {
          listener.getSecond().updatedSync(change[0], change[1]);
        }
      }
      for (Entity e : added) {
        if (store.isA(e.getType(), listener.getFirst())) {
          listener.getSecond().addedAsync(e);
        }
      }
    }
  }
}
