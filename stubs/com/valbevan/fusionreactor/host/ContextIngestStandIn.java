/* Stand-in for the cloud's context-ingest endpoint (not part of the toolkit): a small HTTP server on this machine. */
package com.valbevan.fusionreactor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * POST /context/v3/&lt;type&gt;[?tags] with Basic credentials and a JSON object body, gzipped when
 * Content-Encoding says so; each context posted is kept.
 */
public class ContextIngestStandIn implements HttpHandler {
  private static final String PREFIX = "/context/v3/";

  /** One context as it was posted. */
  public static class StoredContext {
    public final String type;
    public final String tags;
    public final String credential;
    public final JSONObject json;

    StoredContext(String type, String tags, String credential, JSONObject json) {
      this.type = type;
      this.tags = tags;
      this.credential = credential;
      this.json = json;
    }
  }

  private final HttpServer server;
  private final List<StoredContext> stored = new CopyOnWriteArrayList<StoredContext>();

  public ContextIngestStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this);
    server.start();
  }

  /** The setting value that points the context store here. */
  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/context/";
  }

  public List<StoredContext> stored() {
    return stored;
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (!path.startsWith(PREFIX) || path.length() == PREFIX.length()) {
      answer(exchange, 404, "{\"error\":\"not found\"}");
      return;
    }
    if (!"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 405, "{\"error\":\"method not allowed\"}");
      return;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.startsWith("Basic ")) {
      answer(exchange, 401, "{\"error\":\"unauthorised\"}");
      return;
    }
    String credential = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
    InputStream body = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }
    Object json;
    try {
      json = new JSONParser().parse(StreamUtils.streamToString(body));
    } catch (ParseException e) {
      json = null;
    }
    if (!(json instanceof JSONObject)) {
      answer(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
      return;
    }
    String type = path.substring(PREFIX.length());
    stored.add(new StoredContext(type, exchange.getRequestURI().getRawQuery(), credential, (JSONObject) json));
    answer(exchange, 201, "{\"stored\":\"" + type + "\",\"count\":" + stored.size() + "}");
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
