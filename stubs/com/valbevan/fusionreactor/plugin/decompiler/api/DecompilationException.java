/* Stand-in for the host agent's API (not part of the toolkit): the decompiler plug-in API's checked exception */
package com.valbevan.fusionreactor.plugin.decompiler.api;

public class DecompilationException extends Exception {
  public DecompilationException(String message) {
    super(message);
  }

  public DecompilationException(String message, Throwable cause) {
    super(message, cause);
  }
}
