// Stand-in for the host's REST runtime (the real library is not available here).
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;

public class RESTNotFoundException extends WebApplicationException {
  public RESTNotFoundException(String message) {
    super(message, 404);
  }
}
