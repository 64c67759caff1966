// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.core.dates;

import java.util.Map;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormats {
  public static final DateFormats INSTANCE = new DateFormats();
  private final Map<String, String> patterns = Map.of("humanDateTime", "d MMM yyyy HH:mm", "date", "yyyy-MM-dd");

  public DateTimeFormatter getFormatter(String name) {
    return DateTimeFormat.forPattern(patterns.get(name));
  }
}
