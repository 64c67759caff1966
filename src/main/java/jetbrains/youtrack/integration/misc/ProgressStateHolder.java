/*
 * Tracks, for each entity, whether a run is in progress, along with a progress message and a state
 * message. They are kept in concurrent maps so several threads can query and update them.
 */
package jetbrains.youtrack.integration.misc;

import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;

public class ProgressStateHolder {

  private ConcurrentHashMap<Entity, Class<ProgressStateHolder>> progress = new ConcurrentHashMap<>();
  private ConcurrentHashMap<Entity, String> progressMessages = new ConcurrentHashMap<>();
  private ConcurrentHashMap<Entity, String> stateMessages = new ConcurrentHashMap<>();

  public boolean isRunning(Entity entity) {
    return progress.containsKey(entity);
  }

  public boolean startRun(Entity entity) {
    // putIfAbsent makes claiming atomic: only the first caller gets true until endRun is called,
    // and the stored class is just a marker.
    return progress.putIfAbsent(entity, ProgressStateHolder.class) == null;
  }

  public void endRun(Entity entity) {
    progress.remove(entity);
  }

  public String getStateMessage(Entity entity) {
    return get(stateMessages, entity);
  }

  public void setStateMessage(Entity entity, String message) {
    set(stateMessages, entity, message);
  }

  public String getProgressMessage(Entity entity) {
    return get(progressMessages, entity);
  }

  public void setProgressMessage(Entity entity, String message) {
    set(progressMessages, entity, message);
  }

  private void set(ConcurrentHashMap<Entity, String> target, Entity entity, String message) {
    // Clearing by removal keeps null out of the map, which ConcurrentHashMap rejects, and get then
    // reports both missing and cleared messages as an empty string.
    if (message == null || message.length() == 0) {
      target.remove(entity);
    } else {
      target.put(entity, message);
    }
  }

  public String get(ConcurrentHashMap<Entity, String> target, Entity entity) {
    String val = target.get(entity);
    return val == null ? "" : val;
  }

}
