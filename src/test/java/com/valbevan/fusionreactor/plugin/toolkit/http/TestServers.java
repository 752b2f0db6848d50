/*
 * Starts three loopback servers on ports the system picks: an HttpServer origin, an HttpServer
 * proxy that forwards to the absolute URL in each request it accepts, and a raw ServerSocket that
 * speaks just enough HTTP to run a Digest check. The constructor starts all three, and stop() must
 * be called to shut them down; url, digestUrl and proxyPort give tests the bound ports. The two
 * counters are read by tests while handlers update them on the servers' own threads, which is why
 * they are atomic.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.toolkit.Base64Coder;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An origin and a forwarding proxy on 127.0.0.1 for the HTTP tests. The origin answers /echo with
 * the method, the X-Test header and the body; /redirect sends to /echo; /away sends to /basic on
 * the host named localhost; /slow answers after 1.5 s;
 * /basic wants user "u" with password "p". The digest server (a plain socket server, so that its
 * header names keep their case) wants the same user, checked as RFC 2069 computes the response,
 * and answers with the method. The proxy wants Basic "pu:pp" and marks what it forwards with "Via: test-proxy".
 */
final class TestServers {
  /**
   * Sent in every Digest challenge, and the only nonce digestAccepted takes, so a client's
   * response can be checked against a fixed value.
   */
  static final String NONCE = "n0nce";
  final HttpServer origin;
  final HttpServer proxy;
  final ServerSocket digest;
  /**
   * Counts only requests that passed the Proxy-Authorization check; 407 answers are not counted.
   */
  final AtomicInteger proxied = new AtomicInteger();
  /**
   * Counts each 401 challenge sent for /basic.
   */
  final AtomicInteger basicChallenges = new AtomicInteger();

  TestServers() throws IOException {
    // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
    origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    origin.createContext("/", this::origin);
    origin.start();
    proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", this::proxy);
    proxy.start();
    digest = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    // Serves one connection at a time and closes each socket after one answer, which matches the
    // Connection: close header. Once stop() closes the server socket, accept throws, the catch
    // swallows it and the loop test ends the thread.
    Thread digestThread = new Thread(() -> {
      while (!digest.isClosed()) {
        try (Socket socket = digest.accept()) {
          digest(socket);
        } catch (IOException closed) {
          // stopped, or the client went away
        }
      }
    });
    // A daemon thread does not keep the JVM alive if stop() is never reached.
    digestThread.setDaemon(true);
    digestThread.start();
  }

  String digestUrl(String path) {
    return "http://127.0.0.1:" + digest.getLocalPort() + path;
  }

  String url(String path) {
    return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
  }

  int proxyPort() {
    return proxy.getAddress().getPort();
  }

  void stop() throws IOException {
    origin.stop(0);
    proxy.stop(0);
    digest.close();
  }

  /**
   * The branch order matters: /basic with the right credentials fails its test and falls into the
   * echo branch, as does any path not named here.
   */
  private void origin(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (path.equals("/redirect")) {
      exchange.getResponseHeaders().set("Location", "/echo");
      answer(exchange, 302, "");
    } else if (path.equals("/away")) {
      exchange.getResponseHeaders().set("Location", "http://localhost:" + origin.getAddress().getPort() + "/basic");
      answer(exchange, 302, "");
    } else if (path.equals("/slow")) {
      // With no executor set, handlers run on the server's dispatch thread, so other origin
      // requests wait out this sleep.
      sleep(1500);
      answer(exchange, 200, "late");
    } else if (path.equals("/basic") && !("Basic " + Base64Coder.encodeString("u:p")).equals(authorization)) {
      basicChallenges.incrementAndGet();
      exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
      answer(exchange, 401, "");
    } else {
      String body = StreamUtils.streamToString(exchange.getRequestBody());
      // String.valueOf turns a missing header into the text "null", so a test can tell an absent
      // header from an empty one.
      exchange.getResponseHeaders().set("X-Echo", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
      exchange.getResponseHeaders().set("X-Content-Type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
      answer(exchange, 200, exchange.getRequestMethod() + "\n" + body);
    }
  }

  /**
   * Only the method is copied onto the forwarded request; the incoming headers and body are not
   * passed on, and no response header but Via is sent back.
   */
  private void proxy(HttpExchange exchange) throws IOException {
    if (!("Basic " + Base64Coder.encodeString("pu:pp")).equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
      exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
      answer(exchange, 407, "");
      return;
    }
    proxied.incrementAndGet();
    // A client using a proxy puts the absolute URL in the request line, which is what lets toURL
    // reach the origin.
    HttpURLConnection forward = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection();
    forward.setRequestMethod(exchange.getRequestMethod());
    int status = forward.getResponseCode();
    // For 400 and above HttpURLConnection throws from getInputStream, so the body comes from the
    // error stream.
    String body = StreamUtils.streamToString(status < 400 ? forward.getInputStream() : forward.getErrorStream());
    exchange.getResponseHeaders().set("Via", "test-proxy");
    answer(exchange, status, body);
  }

  /**
   * Reads the request line and headers up to the blank line and never reads a body; "GET /secret
   * HTTP/1.1" gives the method GET. Header names match case-insensitively, and a later
   * Authorization line replaces an earlier one.
   */
  private static void digest(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    String method = in.readLine().split(" ")[0];
    String authorization = null;
    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
      if (line.regionMatches(true, 0, "Authorization:", 0, 14)) {
        authorization = line.substring(14).trim();
      }
    }
    // Content-Length counts the trailing newline: "GET\n" is 4 bytes, one per character in
    // ISO-8859-1.
    String answer = digestAccepted(method, authorization)
        ? "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + (method.length() + 1) + "\r\n\r\n" + method + "\n"
        : "HTTP/1.1 401 Unauthorized\r\nConnection: close\r\nWWW-Authenticate: Digest realm=\"test-realm\", nonce=\"" + NONCE + "\"\r\nContent-Length: 0\r\n\r\n";
    socket.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Follows RFC 2069: response = MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 =
   * MD5(method:uri), and no qop or cnonce.
   */
  private static boolean digestAccepted(String method, String authorization) {
    if (authorization == null || !authorization.startsWith("Digest ")) {
      return false;
    }
    Map<String, String> fields = new HashMap<String, String>();
    // Drops "Digest " and collects key=value pairs with or without quotes, each value ending at a
    // quote or comma; realm="test-realm", uri="/secret" gives realm to test-realm and uri to
    // /secret.
    Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization.substring(7));
    while (matcher.find()) {
      fields.put(matcher.group(1), matcher.group(2));
    }
    String ha1 = md5("u:" + fields.get("realm") + ":p");
    String ha2 = md5(method + ":" + fields.get("uri"));
    return "test-realm".equals(fields.get("realm")) && NONCE.equals(fields.get("nonce")) && fields.get("uri").startsWith("/secret")
        && md5(ha1 + ":" + NONCE + ":" + ha2).equals(fields.get("response"));
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    boolean empty = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
    // A length of -1 tells HttpServer there is no body; HEAD answers never get one.
    exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
    OutputStream out = exchange.getResponseBody();
    if (!empty) {
      out.write(bytes);
    }
    out.close();
  }

  /**
   * Each byte is formatted as two lowercase hex digits, so the result is 32 characters, the form
   * Digest compares.
   */
  private static String md5(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the handler's thread can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
