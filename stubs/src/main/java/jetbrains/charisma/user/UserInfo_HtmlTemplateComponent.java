// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Shows the user of the "user" parameter by full name, with the login as its title.
package jetbrains.charisma.user;

import java.util.Map;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserInfo_HtmlTemplateComponent extends TemplateComponent {
  public UserInfo_HtmlTemplateComponent(TemplateComponent parent, String name, Map<String, Object> params) {
    super(null, parent, name, params);
  }

  public UserInfo_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String name, Map<String, Object> params) {
    super(controller, parent, name, params);
  }

  public UserInfo_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "UserInfo", params);
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext cx) {
    Entity user = (Entity) getTemplateParameters().get("user");
    cx.append("<span class=\"user\" title=\"" + HtmlStringUtil.html(user.getProperty("login")) + "\">" + HtmlStringUtil.html(user.getProperty("fullName")) + "</span>");
  }
}
