// Stand-in for the host's REST runtime (the real library is not available here).
// Names the conversion the host applies to a path parameter, such as "entityById".
package jetbrains.mps.webr.rpc.rest.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Transformer {
  String value();
}
