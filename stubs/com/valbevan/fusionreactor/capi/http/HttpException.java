/* Stand-in for the host agent's API (not part of the toolkit): the checked exception of the HTTP service */
package com.valbevan.fusionreactor.capi.http;

public class HttpException extends Exception {
  public HttpException(String message) {
    super(message);
  }

  public HttpException(String message, Throwable cause) {
    super(message, cause);
  }
}
