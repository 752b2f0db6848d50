/*
 * Sends a context blob to a remote ingest service over HTTP and reports whether the service
 * created it. post reads the bound license and session provider, turns the blob into a JSON object
 * string with blobToJson, and gzips it. It then builds the tag query string with
 * mapToQueryParameters and the URL with getEndpoint, and sends a POST whose Basic authorization
 * header is made from the session id and the license key. The OSGi services arrive through
 * volatile fields that the bind and unbind methods set and clear, so post copies them into locals
 * before using them.
 */
package com.valbevan.fusionreactor.plugin.toolkit.contextstore;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.IContextStore;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.toolkit.Base64Coder;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.service.log.LogService;

@Component(
    immediate = true,
    policy = ConfigurationPolicy.IGNORE
)
@Service(IContextStore.class)
public class ContextStoreImpl implements IContextStore {
  /**
   * Volatile so that a value set by a bind or unbind method is seen by the thread running post.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected volatile LogService logService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected volatile ILicense licenseService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected volatile ISessionProvider sessionProviderService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected volatile IHttpFetcherService httpService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected volatile IConfiguration configService;

  /**
   * Resolved once per instance: fr.context.ingest.endpoint is used as it stands if set; otherwise
   * fr.cloud.endpoint, or the built-in default, gets "/context/" appended. getEndpoint puts the
   * version straight after this value, so a value given through the first property must end with
   * its own slash.
   */
  private final String CONTEXT_INGEST_ENDPOINT = System.getProperty("fr.context.ingest.endpoint",
      System.getProperty("fr.cloud.endpoint",
          "https://api.fusionreactor.io") + "/context/");

  /**
   * Integer.getInteger yields null when the property is unset or not a valid integer, and post
   * then leaves the builder's timeout untouched.
   */
  private final Integer TIMEOUT = Integer.getInteger("fr.context.ingest.timeout");

  public ContextStoreImpl() {
  }

  @Override
  public boolean post(String type, Object blob, Map<String, String> tags) throws HttpException, IOException {
    // Each service field is read once into a local, so a concurrent unbind cannot make it null
    // between the check and the use.
    final LogService log = logService;

    final ILicense license = licenseService;
    // A missing license or session provider makes post return false without throwing and without
    // any HTTP call. The log may be unbound as well, so every log call is guarded.
    if (license == null) {
      if (log != null) {
        log.log(LogService.LOG_ERROR, "Cannot post to context-ingest - OSGi license service unavailable");
      }
      return false;
    }
    String licenseKey = license.getLicenseKey();

    final ISessionProvider sessionProvider = sessionProviderService;
    if (sessionProvider == null) {
      if (log != null) {
        log.log(LogService.LOG_ERROR, "Cannot post to context-ingest - OSGi license connection service unavailable");
      }
      return false;
    }

    String sessionId = sessionProvider.getSessionId();

    // Stays false unless the service answers 201, so any other status gives false rather than an
    // exception.
    boolean created = false;
    IHttpResponse response = null;
    try {

      // An invalid or empty blob raises IllegalArgumentException here, before anything is sent,
      // and the finally block then has no response to close.
      String json = blobToJson(blob);

      byte[] compressed = FileUtils.gzipCompress(json.getBytes(StandardCharsets.UTF_8));

      String queryParameters = mapToQueryParameters(tags);

      String endpoint = getEndpoint("v3", type, queryParameters);

      // The header is Base64 of "sessionId:licenseKey": session "s1" with key "k1" gives "Basic
      // czE6azE=". The entity is already gzipped, and the gzip encoding tells the receiver to
      // unpack it.
      IHttpRequestBuilder builder = httpService.builder(endpoint)
          .withHeader("Authorization", "Basic " + Base64Coder.encodeString(sessionId + ":" + licenseKey))
          .withMethod(IHttpRequestBuilder.Method.POST)
          .withContentType("application/json")
          .withEntity(compressed)
          .withCompression()
          .withEncoding("gzip");

      if (TIMEOUT != null) {
        builder.withTimeout(TIMEOUT);
      }

      // Use proxy if enabled in the configuration
      if (configService.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
        builder.enableProxy();
      }

      IHttpRequest request = builder.build();

      // HttpException and IOException from execute propagate to the caller.
      response = httpService.execute(request);

      int statusCode = response.statusCode();

      // 201 Created
      if (statusCode == 201) {
        created = true;

        if (log != null) {
          log.log(LogService.LOG_DEBUG, String.format("Context successfully created. Response body: %s",
              response.entityToString()));
        }
      } else {
        if (log != null) {
          log.log(LogService.LOG_ERROR, String.format("Context not created. Response status code: %d", statusCode));
        }
      }
    } finally {
      // Closing in finally releases the response even when entityToString throws while the debug
      // message is being built.
      if (response != null) {
        response.close();
      }
    }

    return created;
  }

  /**
   * Returns a JSON string representation of the given blob. The blob can be a valid JSON string or a valid Map object.
   *
   * @param blob the blob object
   * @return a JSON string representation of the given blob
   * @throws IllegalArgumentException if the given blob is not a valid JSON string or a valid Map object
   */
  protected String blobToJson(Object blob) {

    String entity;

    // A non-empty String takes the parse branch. Anything else, including null and the empty
    // string, must be a non-empty Map or the call throws. For example, "{\"a\":1}" is parsed,
    // while "" and an empty HashMap both throw.
    if (!(blob instanceof String) || ((String) blob).isEmpty()) {

      if (!(blob instanceof Map) || ((Map<?, ?>) blob).isEmpty()) {
        throw new IllegalArgumentException("Blob to store cannot be empty or null");
      }

      // Blob is a Map instance
      entity = JSONObject.toJSONString((Map<?, ?>) blob);

    } else {

      // Try to parse the blob as a JSON string
      JSONParser jsonParser = new JSONParser();
      Object parsed;
      try {
        parsed = jsonParser.parse((String) blob);
      } catch (ParseException e) {
        // The ParseException is not chained, so only this message reaches the caller.
        throw new IllegalArgumentException("Blob to store cannot be parsed as JSON");
      }
      // Only JSON objects are stored; an array or null is not a valid blob.
      if (!(parsed instanceof JSONObject)) {
        throw new IllegalArgumentException("Blob to store cannot be parsed as JSON");
      }
      // Re-serialising the parsed object normalises the input string.
      entity = ((JSONObject) parsed).toJSONString();
    }

    return entity;
  }

  /**
   * Returns a URL query string representation of the given tags.
   *
   * @param tags the tags
   * @return a URL query string representation of the given tags
   */
  protected String mapToQueryParameters(Map<String, String> tags) throws UnsupportedEncodingException {
    // Builds "?k1=v1&k2=v2" in the map's iteration order; null or empty tags give "", which
    // getEndpoint accepts. For {"env": "prod", "a b": "x"} in that order, the result is
    // "?env=prod&a+b=x", because URLEncoder turns a space into "+".
    final StringBuilder tagsBuilder = new StringBuilder();
    if (tags != null && !tags.isEmpty()) {
      // keys and values are URL-encoded as UTF-8
      for (final String key : tags.keySet()) {
        // The first pair gets "?" and every later pair gets "&", decided by whether anything has
        // been appended yet.
        if (tagsBuilder.toString().isEmpty()) {
          tagsBuilder.append("?");
        } else {
          tagsBuilder.append("&");
        }
        // String.valueOf turns a null tag value into the text "null".
        tagsBuilder.append(String.format("%s=%s", URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(String.valueOf(tags.get(key)), "UTF-8")));
      }
    }
    return tagsBuilder.toString();
  }

  /**
   * Returns a URL endpoint using the format:
   * {@code "<ingest endpoint>$version/$type?tag1=value1&tag2=value2"}
   *
   * @param version         the version of the API to use
   * @param type            the type of endpoint
   * @param queryParameters the query parameters
   * @return an endpoint URL based on the given parameters
   */
  protected String getEndpoint(String version, String type, String queryParameters) {

    // Version and type must be non-empty and queryParameters non-null, or IllegalArgumentException
    // is thrown; an empty query string is allowed.
    if (version == null || version.isEmpty()) {
      throw new IllegalArgumentException("Version cannot be null or empty");
    }

    if (type == null || type.isEmpty()) {
      throw new IllegalArgumentException("Type cannot be null or empty");
    }

    if (queryParameters == null) {
      throw new IllegalArgumentException("Query parameters cannot be null");
    }

    // With version "v3", type "trace" and "?env=prod", the result is the base endpoint followed by
    // "v3/trace?env=prod".
    return String.format("%s%s/%s%s", CONTEXT_INGEST_ENDPOINT, version, type, queryParameters);
  }

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  protected void unbindLogService(LogService logService) {
    // Clearing only when the same instance is passed in keeps a replacement that was bound before
    // the old one was unbound.
    if (this.logService == logService) {
      this.logService = null;
    }
  }

  protected void bindLicenseService(ILicense licenseService) {
    this.licenseService = licenseService;
  }

  protected void unbindLicenseService(ILicense licenseService) {
    // post treats a cleared license as unavailable and returns false.
    if (this.licenseService == licenseService) {
      this.licenseService = null;
    }
  }

  protected void bindSessionProviderService(ISessionProvider sessionProviderService) {
    this.sessionProviderService = sessionProviderService;
  }

  protected void unbindSessionProviderService(ISessionProvider sessionProviderService) {
    // A cleared session provider likewise makes post return false.
    if (this.sessionProviderService == sessionProviderService) {
      this.sessionProviderService = null;
    }
  }

  protected void bindHttpService(IHttpFetcherService httpService) {
    this.httpService = httpService;
  }

  protected void unbindHttpService(IHttpFetcherService httpService) {
    if (this.httpService == httpService) {
      this.httpService = null;
    }
  }

  protected void bindConfigService(IConfiguration configService) {
    this.configService = configService;
  }

  protected void unbindConfigService(IConfiguration configService) {
    if (this.configService == configService) {
      this.configService = null;
    }
  }
}
