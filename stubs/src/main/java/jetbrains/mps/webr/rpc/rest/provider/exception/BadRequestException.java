// Stand-in for the host's REST runtime (the real library is not available here).
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;

public class BadRequestException extends WebApplicationException {
  public BadRequestException(String message) {
    super(message, 400);
  }
}
