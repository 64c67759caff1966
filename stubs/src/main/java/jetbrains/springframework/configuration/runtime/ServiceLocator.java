// Stand-in for the host's bean lookup (the real library is not available here): it hands every
// lookup to the Spring context the host started.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
  private static ApplicationContext context;

  public static void setContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static Object getBean(String name) {
    return context.getBean(name);
  }
}
