/*
 * Drives HTTPFetcher against the local TestServers and, in one case, a hand-written proxy on a raw
 * socket. One fetcher is reused across calls: each setter changes the method or body for the next
 * fetchData, and the last call's status, headers and progress are read back from it. The tests
 * also cover digest answers to an origin and to a proxy, and proxy settings taken from arguments
 * or overridden by system properties. They end with the error for an unknown proxy auth type.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPFetcherTest {
  private static TestServers servers;

  @BeforeAll
  static void start() throws Exception {
    servers = new TestServers();
  }

  @AfterAll
  static void stop() throws Exception {
    servers.stop();
  }

  @Test
  void getGivesBodyStatusTextAndHeaders() throws Exception {
    HTTPFetcher fetcher = new HTTPFetcher(servers.url("/echo"));
    fetcher.putHeader("X-Test", "hi");
    // /echo answers with the method and a newline, then the body received.
    assertEquals("GET\n", fetcher.fetchData());
    assertEquals(200, fetcher.getStatusCode());
    assertEquals("OK", fetcher.getStatusCodeString());
    // The sent X-Test value comes back in an X-echo response header.
    assertEquals(Collections.singletonList("hi"), fetcher.getResponseHeader("X-echo"));
  }

  @Test
  void eachKindOfPostBodyAndHead(@TempDir File folder) throws Exception {
    HTTPFetcher fetcher = new HTTPFetcher(servers.url("/echo"));
    fetcher.setPostParameter("a", "1");
    fetcher.setPostParameter("b", "x y");
    // Post parameters are form-encoded, so the space in "x y" becomes '+'.
    assertEquals("POST\na=1&b=x+y", fetcher.fetchData());

    File file = new File(folder, "upload.txt");
    Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
    fetcher.setFilePostEntity(file);
    // Progress reads 0 before the file upload and 100 once it has been sent.
    assertEquals(0, fetcher.getProgress());
    assertEquals("POST\nfile body", fetcher.fetchData());
    assertEquals(100, fetcher.getProgress());

    fetcher.setMultiPartPostEntity(file);
    String multipart = fetcher.fetchData();
    assertTrue(multipart.contains("filename=\"upload.txt\"") && multipart.contains("file body"), multipart);
    // After a multipart post the progress reads -1.
    assertEquals(-1, fetcher.getProgress());

    fetcher.setStringEntity("{\"k\":1}", ContentType.APPLICATION_JSON);
    assertEquals("POST\n{\"k\":1}", fetcher.fetchData());
    // The content type given to setStringEntity is sent, and the server echoes it back in
    // X-content-type.
    assertTrue(fetcher.getResponseHeader("X-content-type").get(0).startsWith("application/json"));
    fetcher.setByteArrayEntity(new byte[] {'b', 'y'}, ContentType.APPLICATION_OCTET_STREAM, "identity");
    assertEquals("POST\nby", fetcher.fetchData());

    fetcher.setMethod(HTTPFetcher.HEAD);
    // HEAD makes fetchData return null while the status is still recorded.
    assertNull(fetcher.fetchData());
    assertEquals(200, fetcher.getStatusCode());
    fetcher.setMethod("PUT");
    // PUT gives an empty string here, unlike HEAD's null.
    assertEquals("", fetcher.fetchData());
  }

  @Test
  void digestHeaderAnswersTheServersChallenge() throws Exception {
    HTTPFetcher fetcher = new HTTPFetcher(servers.digestUrl("/secret?page=1"));
    fetcher.fetchData();
    // Without credentials the 401 is recorded as the status; no exception is thrown.
    assertEquals(401, fetcher.getStatusCode());
    // After credentials are added, the same fetcher answers the server's digest challenge on the
    // next call, with the query string kept in the URL.
    fetcher.addAuthentication("u", "p");
    assertEquals("GET\n", fetcher.fetchData());
    assertEquals(200, fetcher.getStatusCode());
  }

  @Test
  void aDigestProxyThatRefusesItsFirstNonceIsAnsweredWithTheNext() throws Exception {
    // Binds on loopback to any free port.
    try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
      Thread thread = new Thread(() -> {
        // Counts the 407 challenges this proxy has sent.
        int challenges = 0;
        while (!proxy.isClosed()) {
          try (Socket socket = proxy.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean answered = false;
            // Reads request header lines up to the blank line that ends them.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
              // Only a Digest Proxy-Authorization answering nonce n2 is accepted.
              answered |= line.startsWith("Proxy-Authorization: Digest") && line.contains("nonce=\"n2\"");
            }
            // The first challenge carries nonce n1 and every later one n2, so an answer to n1 is
            // refused with a fresh 407 and the fetcher must answer again with the newer nonce.
            String reply = answered ? "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: 3\r\n\r\nok\n"
                : "HTTP/1.1 407 Proxy Authentication Required\r\nConnection: close\r\nProxy-Authenticate: Digest realm=\"r\", nonce=\"n"
                    + Math.min(++challenges, 2) + "\"\r\nContent-Length: 0\r\n\r\n";
            // Connection: close plus the try-with-resources close mean each request arrives on a
            // new connection, one per accept.
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
          } catch (IOException closed) {
            // the test is over
          }
        }
      });
      // A daemon thread cannot keep the JVM running if the loop is still blocked in accept.
      thread.setDaemon(true);
      thread.start();
      // The reserved .invalid name never resolves, so "ok" can only come back through the proxy.
      HTTPFetcher fetcher = new HTTPFetcher("http://origin.invalid/page");
      fetcher.configureProxy("127.0.0.1", String.valueOf(proxy.getLocalPort()), "u", "p", "Digest");
      assertEquals("ok\n", fetcher.fetchData());
      assertEquals(200, fetcher.getStatusCode());
    }
  }

  @Test
  void proxyThroughConfigurationWithPropertiesFirst() throws Exception {
    HTTPFetcher fetcher = new HTTPFetcher(servers.url("/echo"));
    // Goes through the TestServers proxy with Basic credentials; the Via header and the proxied
    // counter show the request passed through it.
    fetcher.configureProxy("127.0.0.1", String.valueOf(servers.proxyPort()), "pu", "pp", "Basic");
    assertEquals("GET\n", fetcher.fetchData());
    assertEquals(Collections.singletonList("test-proxy"), fetcher.getResponseHeader("Via"));
    assertEquals(1, servers.proxied.get());

    // With no system properties set, each getter returns its argument, except that a null port
    // becomes 1080 and an empty auth type becomes "Basic".
    assertEquals("plugin-host", fetcher.getProxyHost("plugin-host"));
    assertEquals(Integer.valueOf(1080), fetcher.getProxyPort(null));
    assertEquals("Basic", fetcher.getProxyAuthType(""));
    // Set system properties win over the arguments passed in.
    System.setProperty(HTTPFetcher.PROXY_HOST, "property-host");
    System.setProperty(HTTPFetcher.PROXY_PORT, "3128");
    try {
      assertEquals("property-host", fetcher.getProxyHost("plugin-host"));
      assertEquals(Integer.valueOf(3128), fetcher.getProxyPort("8080"));
      // With neither a property nor an argument, the username is null.
      assertNull(fetcher.getProxyUsername(null));
    } finally {
      // System properties are JVM-wide, so they are cleared in finally.
      System.clearProperty(HTTPFetcher.PROXY_HOST);
      System.clearProperty(HTTPFetcher.PROXY_PORT);
    }

    AuthSchemeNotFoundException unknown = assertThrows(AuthSchemeNotFoundException.class,
        () -> fetcher.configureProxyManual("127.0.0.1", "1", "user", "pass", "Kerberos"));
    assertEquals("Auth Scheme not identified: Value should be 'Basic' or 'Digest'", unknown.getMessage());
  }
}
