/*
 * Tests the IHttpFetcherService from the shared host against TestServers and two one-off sockets.
 * A builder describes each request, and execute sends it and returns a response that must be
 * closed. Covered are headers and each kind of body, and Basic and Digest credentials with and
 * without pre-auth. Also covered are redirects, timeouts, closing the connection, proxies given
 * per request or by the host configuration, and the errors for a missing or unsupported POST body.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder.Auth;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder.Method;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.host.HostFixture;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpFetcherServiceTest {
  private static TestServers servers;
  private static IHttpFetcherService http;

  @BeforeAll
  static void start() throws Exception {
    servers = new TestServers();
    http = HostFixture.service(IHttpFetcherService.class);
  }

  @AfterAll
  static void stop() throws Exception {
    servers.stop();
  }

  /**
   * Formats a response as status, a space, then the body, closing it in finally; an empty body
   * gives e.g. "401 ".
   */
  private static String call(IHttpRequestBuilder builder) throws Exception {
    IHttpResponse response = http.execute(builder.build());
    try {
      return response.statusCode() + " " + response.entityToString();
    } finally {
      response.close();
    }
  }

  @Test
  void getWithHeadersGivesStatusHeadersAndBody() throws Exception {
    IHttpResponse response = http.execute(http.builder(servers.url("/echo")).withHeader("X-Test", "hello").build());
    assertEquals(200, response.statusCode());
    assertEquals("OK", response.statusText());
    assertEquals("hello", response.getFirstHeader("X-Echo"));
    // Header lookup ignores case: "X-Echo" and "x-echo" find the same value.
    assertEquals(Collections.singletonList("hello"), response.header("x-echo"));
    assertEquals("GET\n", response.entityToString());
    response.close();
  }

  @Test
  void eachBodyTypeIsPostedAndOtherMethodsAreSent(@TempDir File folder) throws Exception {
    File file = new File(folder, "body.txt");
    Files.write(file.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
    Map<String, String> form = new LinkedHashMap<String, String>();
    form.put("a", "1");
    form.put("b", "two words");
    // One builder is reused, and each withEntity replaces the body set before it, so every call
    // below posts only its own body.
    IHttpRequestBuilder post = http.builder(servers.url("/echo")).withMethod(Method.POST);
    assertEquals("200 POST\nbytes", call(post.withContentType("text/plain").withEntity("bytes".getBytes(StandardCharsets.UTF_8))));
    assertEquals("200 POST\na string", call(post.withEntity("a string")));
    // A map body is form-encoded, with the space in "two words" sent as '+'.
    assertEquals("200 POST\na=1&b=two+words", call(post.withEntity(form)));
    assertEquals("200 POST\nfrom a file", call(post.withEntity(file)));
    assertEquals("200 POST\nfrom a stream", call(post.withEntity(new ByteArrayInputStream("from a stream".getBytes(StandardCharsets.UTF_8)))));
    assertEquals("200 PATCH\n", call(http.builder(servers.url("/echo")).withMethod(Method.PATCH)));
    IHttpResponse head = http.execute(http.builder(servers.url("/echo")).withMethod(Method.HEAD).build());
    assertEquals(200, head.statusCode());
    // A HEAD response has no entity, so entity() is null.
    assertNull(head.entity());
    head.close();
  }

  @Test
  void credentialsRedirectsAndTimeouts() throws Exception {
    // Without credentials the 401 comes back as a status with an empty body, not an exception.
    assertEquals("401 ", call(http.builder(servers.url("/basic"))));
    assertEquals("200 GET\n", call(http.builder(servers.url("/basic")).enableAuth(Auth.BASIC, "u", "p")));
    // Two challenges so far: one for the call without credentials and one before the credentials
    // were sent in reply.
    assertEquals(2, servers.basicChallenges.get());
    assertEquals("200 GET\n", call(http.builder(servers.url("/basic")).enableAuth(Auth.BASIC, "u", "p").withPreAuth()));
    // withPreAuth sends the credentials with the first request, so no new challenge is counted.
    assertEquals(2, servers.basicChallenges.get());
    assertEquals("200 GET\n", call(http.builder(servers.digestUrl("/secret")).enableAuth(Auth.DIGEST, "u", "p")));
    // A wrong digest password also surfaces as a 401 status.
    assertEquals("401 ", call(http.builder(servers.digestUrl("/secret")).enableAuth(Auth.DIGEST, "u", "wrong")));

    // Without followRedirects the 302 is returned as it is.
    assertEquals("302 ", call(http.builder(servers.url("/redirect"))));
    assertEquals("200 GET\n", call(http.builder(servers.url("/redirect")).followRedirects(true)));
    // pre-auth credentials go only to the host they were given for, not to the one redirected to
    assertEquals("401 ", call(http.builder(servers.url("/away")).enableAuth(Auth.BASIC, "u", "p").withPreAuth().followRedirects(true)));

    // /slow takes longer than the 200 ms timeout, which surfaces as HttpException.
    assertThrows(HttpException.class, () -> http.execute(http.builder(servers.url("/slow")).withTimeout(200).build()));
  }

  @Test
  void closingTheResponseClosesItsConnection() throws Exception {
    // Loopback server on any free port with a backlog of 1.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      FutureTask<Integer> served = new FutureTask<Integer>(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
          // Skips request header lines up to the blank line.
          while (!in.readLine().isEmpty()) {
            // the request's headers
          }
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
          // The 5-second read timeout keeps the test from hanging if the client never closes;
          // read() returns -1 once it does.
          socket.setSoTimeout(5000);
          return in.read();
        }
      });
      new Thread(served).start();
      http.execute(http.builder("http://127.0.0.1:" + server.getLocalPort() + "/").build()).close();
      // -1 shows that closing the response closed the socket.
      assertEquals(-1, served.get().intValue());
    }
  }

  @Test
  void proxyFromTheRequestOrFromTheConfiguration() throws Exception {
    // A per-request proxy with Basic credentials gets through, and the proxied counter reaches 1.
    assertEquals("200 GET\n", call(http.builder(servers.url("/echo")).enableProxy("127.0.0.1", servers.proxyPort(), Auth.BASIC, "pu", "pp")));
    assertEquals(1, servers.proxied.get());
    // Without credentials the proxy answers 407.
    assertEquals("407 ", call(http.builder(servers.url("/echo")).enableProxy("127.0.0.1", servers.proxyPort())));

    HostFixture.host().getConfiguration().set(HttpFetcherServiceImpl.PROXY_HOST, "127.0.0.1");
    HostFixture.host().getConfiguration().set(HttpFetcherServiceImpl.PROXY_PORT, String.valueOf(servers.proxyPort()));
    HostFixture.host().getConfiguration().set(HttpFetcherServiceImpl.PROXY_USERNAME, "pu");
    HostFixture.host().getConfiguration().set(HttpFetcherServiceImpl.PROXY_PASSWORD, "pp");
    // The auth type is given in lower case as "basic" and is still accepted.
    HostFixture.host().getConfiguration().set(HttpFetcherServiceImpl.PROXY_AUTH_TYPE, "basic");
    // enableProxy() with no arguments takes every proxy setting from the host configuration.
    assertEquals("200 GET\n", call(http.builder(servers.url("/echo")).enableProxy()));
    assertEquals(2, servers.proxied.get());
    // the request's own proxy settings win over the configuration
    assertEquals("407 ", call(http.builder(servers.url("/echo")).enableProxy("127.0.0.1", servers.proxyPort(), Auth.BASIC, "pu", "bad")));
    // Without enableProxy the request goes direct even though the configuration now names a proxy,
    // so the counter stays at 2.
    assertEquals("200 GET\n", call(http.builder(servers.url("/echo"))));
    assertEquals(2, servers.proxied.get());
  }

  @Test
  void postBodyErrors() throws Exception {
    HttpException none = assertThrows(HttpException.class, () -> http.execute(http.builder(servers.url("/echo")).withMethod(Method.POST).build()));
    // A POST built with no entity is refused with this message.
    assertEquals("No entity set for POST.", none.getMessage());

    final IHttpRequest real = http.builder(servers.url("/echo")).withMethod(Method.POST).build();
    // A dynamic proxy forwards every call to a real request except entity(), which returns an
    // empty list, a body type execute does not handle.
    IHttpRequest odd = (IHttpRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHttpRequest.class},
        (proxy, method, args) -> method.getName().equals("entity") ? Collections.emptyList() : method.invoke(real, args));
    assertEquals("Unsupported post body.", assertThrows(HttpException.class, () -> http.execute(odd)).getMessage());
  }
}
