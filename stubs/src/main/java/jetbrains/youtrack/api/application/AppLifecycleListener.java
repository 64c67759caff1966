// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void init();

  void start();

  void stop();
}
