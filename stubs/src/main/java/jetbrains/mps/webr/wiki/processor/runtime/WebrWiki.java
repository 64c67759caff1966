// Stand-in for the web-template framework (the real library is not available here).
// The wiki markup: text is HTML-escaped, a line break becomes <br/>, and
// "{span:CLASS|TITLE}TEXT{span}" becomes a span of that class and title.
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WebrWiki {
  private static final WebrWiki INSTANCE = new WebrWiki();
  private static final Pattern SPAN = Pattern.compile("\\{span:([^|}]*)\\|([^}]*)\\}(.*?)\\{span\\}", Pattern.DOTALL);

  public static WebrWiki getInstance() {
    return INSTANCE;
  }

  public Processor createProcessor(String text) {
    return new Processor(text);
  }

  public static class Processor {
    private final String text;

    public Processor(String text) {
      this.text = text == null ? "" : text;
    }

    public String processSafe(TBuilderContext cx) {
      StringBuilder sb = new StringBuilder();
      Matcher m = SPAN.matcher(text);
      int last = 0;
      while (m.find()) {
        sb.append(inline(text.substring(last, m.start())));
        sb.append("<span class=\"").append(HtmlStringUtil.html(m.group(1))).append("\"");
        if (!(m.group(2).isEmpty())) {
          sb.append(" title=\"").append(HtmlStringUtil.html(m.group(2))).append("\"");
        }
        sb.append(">").append(inline(m.group(3))).append("</span>");
        last = m.end();
      }
      return sb.append(inline(text.substring(last))).toString();
    }

    /**
     * Plain text as HTML; processors for richer markup override it.
     */
    protected String inline(String plain) {
      return HtmlStringUtil.html(plain).replace("\n", "<br/>");
    }
  }
}
