// Stand-in for the web-template framework (the real library is not available here).
// The server's root URI is the setting "server.rootUri" ("/" unless set).
package webr.framework.url;

public class UrlUtil {
  public static String getRootURI() {
    return System.getProperty("server.rootUri", "/");
  }

  public static String getResourceUri(String path) {
    return getRootURI() + "resources/" + path;
  }
}
