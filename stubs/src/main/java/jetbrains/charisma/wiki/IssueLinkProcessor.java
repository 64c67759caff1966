// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The wiki markup, with each id of an existing issue turned into a link to it.
package jetbrains.charisma.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.function.HtmlStringUtil;

public class IssueLinkProcessor {
  private static final IssueLinkProcessor INSTANCE = new IssueLinkProcessor();
  private static final Pattern ISSUE_ID = Pattern.compile("\\b[A-Za-z][A-Za-z0-9_]*-\\d+\\b");

  public static IssueLinkProcessor getInstance() {
    return INSTANCE;
  }

  public WebrWiki.Processor createProcessor(String text) {
    return new WebrWiki.Processor(text) {
      protected String inline(String plain) {
        StringBuilder sb = new StringBuilder();
        Matcher m = ISSUE_ID.matcher(plain);
        int last = 0;
        while (m.find()) {
          Entity issue = IssueImpl.fromId(m.group());
          if (issue != null) {
            IssueImpl impl = DnqUtils.getPersistentClassInstance(issue, "Issue");
            sb.append(super.inline(plain.substring(last, m.start())));
            sb.append("<a href=\"").append(HtmlStringUtil.html(impl.getInternalUrl(null, issue))).append("\">").append(HtmlStringUtil.html(m.group())).append("</a>");
            last = m.end();
          }
        }
        return sb.append(super.inline(plain.substring(last))).toString();
      }
    };
  }
}
