/* Stand-in for the host agent's API (not part of the toolkit): the checked exception of the JSON serializer */
package com.valbevan.fusionreactor.osgi;

public class SerializationException extends Exception {
  public SerializationException(String message) {
    super(message);
  }

  public SerializationException(String message, Throwable cause) {
    super(message, cause);
  }
}
