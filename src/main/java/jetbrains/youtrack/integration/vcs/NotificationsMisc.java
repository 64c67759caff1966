/*
 * Static helpers that build a localized notification subject and a notification header whose alias
 * is the fixed string VCS_IS; the private constructor keeps the class from being instantiated.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.notifications.NotificationHeader;

public class NotificationsMisc {
  public static String getNotificationSubject() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsMisc._YouTrack_command_from_VCS_comment_failed", new Object[0]);
  }

  public static NotificationHeader getNotificationHeader() {
    return new NotificationHeader() {
      @Override
      public String getValue() {
        // Resolves the localizer bean each time getValue is called, not once when the header is
        // created.
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NotificationsMisc.VCS_Command", new Object[0]);
      }

      @Override
      public String getAlias() {
        return "VCS_IS";
      }
    };
  }

  private NotificationsMisc() {
  }
}
