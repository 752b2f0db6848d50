/* Stand-in for the host agent's API (not part of the toolkit): the HTTP service type */
package com.valbevan.fusionreactor.capi.http;

import java.net.MalformedURLException;
import java.net.URL;

public interface IHttpFetcherService {
  IHttpRequestBuilder builder(String url) throws MalformedURLException;

  IHttpRequestBuilder builder(URL url);

  IHttpResponse execute(IHttpRequest request) throws HttpException;

  IHttpResponse execute(String url) throws MalformedURLException, HttpException;

  IHttpResponse execute(URL url) throws HttpException;
}
