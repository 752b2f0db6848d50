/* Stand-in for the host agent's API (not part of the toolkit): a built HTTP request */
package com.valbevan.fusionreactor.capi.http;

import java.net.URL;
import java.util.Map;

public interface IHttpRequest {
  URL url();

  Map<String, String> headers();

  Object entity();

  boolean compressed();

  int timeout();

  IHttpRequestBuilder.Method method();

  boolean proxyEnabled();

  String proxyHost();

  int proxyPort();

  IHttpRequestBuilder.Auth auth();

  String user();

  String password();

  IHttpRequestBuilder.Auth proxyAuth();

  String proxyUser();

  String proxyPassword();

  String proxyWorkstation();

  String proxyDomain();

  String encoding();

  String contentType();

  boolean followRedirects();

  boolean preAuth();
}
