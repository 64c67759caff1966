// Stand-in for the host's REST runtime (the real library is not available here).
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}
