/*
 * Turns an exception into a localized error message. A NullPointerException gets a generic
 * unknown-error text, and anything else gets a text carrying a short description of its cause
 * chain.
 */
package jetbrains.youtrack.integration.misc;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;

public class ExceptionOutputUtils {

  public static LocalizationObject createLocalizationObject(Exception e) {
    if (e instanceof NullPointerException) {
      return new LocalizationObject("TeamcityRest.Unknown_error", new Object[0]);
    } else {
      return new LocalizationObject("TeamcityRest.Error_caused_by_{0}", new Object[]{createExceptionPresentations(e)});
    }
  }

  private static String createExceptionPresentations(Exception e) {
    if (e instanceof LogicException) {
      return e.getMessage();
    }
    if (e.getCause() == null) {
      return e.getMessage();
    }
    Throwable causeOfCause;
    if ((causeOfCause = e.getCause().getCause()) == null) {
      return e.getCause().getMessage();
    }
    // walk down the cause chain, at most 10 levels deep
    Throwable deeperCause = causeOfCause;
    int i = 0;
    while (deeperCause.getCause() != null && deeperCause.getCause() != deeperCause && i++ < 10) {
      deeperCause = deeperCause.getCause();
    }

    // For example, A caused by B caused by C caused by D with the message disk full yields C's
    // class name, a colon and disk full. If the deepest message is empty, C's own message is used
    // instead.
    return ExceptionOutputUtils.isEmpty(deeperCause.getMessage()) ?
        causeOfCause.getMessage() :
        causeOfCause.getClass().getName() + ":" + deeperCause.getMessage();
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
