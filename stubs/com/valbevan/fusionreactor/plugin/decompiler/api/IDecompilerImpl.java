/* Stand-in for the host agent's API (not part of the toolkit): the service type of decompiler plug-ins */
package com.valbevan.fusionreactor.plugin.decompiler.api;

public interface IDecompilerImpl {
  /**
   * Decompiles the class given by its bytes; with a method name, that method alone.
   */
  DecompilationResult doDecompile(String internalName, String methodName, byte[] bytes) throws DecompilationException;
}
