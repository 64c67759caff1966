/*
 * Caches one lazily built object per entity and drops entries when the entities they depend on
 * change. get builds a value under the map lock on first use. initListener registers update
 * listeners that evict one VCS server's entry, or clear everything when the trust storage changes.
 */
package jetbrains.youtrack.integration.misc;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;
import java.util.WeakHashMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

public class RestClientCache {
  /**
   * WeakHashMap lets an entry vanish once its entity key is no longer strongly referenced
   * elsewhere; every access locks on this map.
   */
  private Map<Entity, Object> cache = new WeakHashMap<Entity, Object>();

  public <T> T get(Entity key, _FunctionTypes._return_P0_E0<? extends T> constructor) {
    synchronized (cache) {
      T ret = (T) cache.get(key);
      if (ret != null) return ret;
      // The constructor runs while the lock is held, so concurrent callers for any key wait; a
      // null result is stored but rebuilt on the next call.
      ret = constructor.invoke();
      cache.put(key, ret);
      return ret;
    }
  }

  public void clear() {
    synchronized (cache) {
      cache.clear();
    }
  }

  public void initListener() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EventsMultiplexerLegacy.getInstance().addListener("VcsServer", new EntityAdapter<Entity>() {
          @Override
          public void updatedSync(Entity old, Entity current) {
            if (notEqual(AssociationSemantics.getToOne(old, "sslKey"), AssociationSemantics.getToOne(current, "sslKey")) ||
                ((VcsServerImpl) DnqUtils.getPersistentClassInstance(old, "VcsServer")).shouldResetClient(old)) {
              synchronized (cache) {
                cache.remove(current);
              }
            }
          }
        });
        EventsMultiplexerLegacy.getInstance().addListener("TrustStorage", new EntityAdapter<Entity>() {
          @Override
          public void updatedSync(Entity old, Entity current) {
            // A change in count catches additions and removals, and the exclude check catches
            // same-size replacements where some old entry is no longer present.
            if (AssociationSemantics.getToManySize(old, "entries") != AssociationSemantics.getToManySize(current, "entries") ||
                !QueryOperations.isEmpty(QueryOperations.<Entity>exclude(AssociationSemantics.getToMany(old, "entries"), AssociationSemantics.getToMany(current, "entries")))) {
              synchronized (cache) {
                cache.clear();
              }
            }
          }
        });
      }
    });
  }

  private static boolean notEqual(Object a, Object b) {
    // Null-aware comparison: two nulls are equal, and one null against a non-null value is not.
    return a != null ? !a.equals(b) : a != b;
  }
}
