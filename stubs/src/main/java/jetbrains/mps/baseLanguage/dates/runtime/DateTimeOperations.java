// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis, zone);
  }

  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    return dateTime == null ? "" : formatter.withLocale(locale).withZone(dateTime.getZone()).print(dateTime);
  }
}
