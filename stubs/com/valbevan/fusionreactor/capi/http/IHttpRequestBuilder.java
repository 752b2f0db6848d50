/* Stand-in for the host agent's API (not part of the toolkit): the HTTP request builder */
package com.valbevan.fusionreactor.capi.http;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface IHttpRequestBuilder {
  enum Method {
    GET, POST, HEAD, PATCH
  }

  enum Auth {
    NONE, BASIC, DIGEST, NTLM
  }

  IHttpRequestBuilder withHeader(String key, String value);

  IHttpRequestBuilder withHeaders(Map<String, String> headers);

  IHttpRequestBuilder withEntity(String entity);

  IHttpRequestBuilder withEntity(InputStream entity);

  IHttpRequestBuilder withEntity(File entity);

  IHttpRequestBuilder withEntity(byte[] entity);

  IHttpRequestBuilder withEntity(Map<String, String> postParams);

  IHttpRequestBuilder withMethod(Method method);

  IHttpRequestBuilder withContentType(String contentType);

  IHttpRequestBuilder withEncoding(String encoding);

  IHttpRequestBuilder withCompression();

  IHttpRequestBuilder withTimeout(int timeout);

  IHttpRequestBuilder followRedirects(boolean followRedirects);

  IHttpRequestBuilder enableAuth(Auth auth, String user, String pass);

  IHttpRequestBuilder withPreAuth();

  IHttpRequestBuilder enableProxy();

  IHttpRequestBuilder enableProxy(String host, int port);

  IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String username, String password);

  IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String username, String password, String workstation, String domain);

  IHttpRequest build();
}
