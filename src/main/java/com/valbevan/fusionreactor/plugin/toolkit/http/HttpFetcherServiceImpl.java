/*
 * Runs HTTP requests described by an IHttpRequest through the Apache HttpClient library and hands
 * back an IHttpResponse wrapper. Each execute call builds its own CloseableHttpClient with the
 * request's timeouts, compression and redirect settings, default headers and target credentials.
 * It may add a proxy with its own credentials, an optional up-front Basic proxy challenge and an
 * optional HEAD probe. It then sends the GET, POST, HEAD or PATCH and logs the duration. Proxy
 * values come from the request first, then from JVM system properties, then from IConfiguration,
 * which is either the bound service or ConfigurationHook's instance. Logging goes to the bound
 * logger service or, when none is bound and the debug property is set, to standard output, tagged
 * with a per-request id from a shared counter.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.toolkit.http.entities.ProgressStreamEntity;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.logging.LogFactory;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.annotation.ThreadSafe;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Declarative Services component, activated at once and ignoring configuration; its three optional
 * dynamic references may be bound, replaced or unbound at any time, which is why the fields are
 * volatile and the log helpers copy them into locals first.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IHttpFetcherService.class)
@ThreadSafe
public class HttpFetcherServiceImpl implements IHttpFetcherService {

	/**
	 * Read once per instance from a JVM system property; it only matters when no logger service is
	 * bound, deciding whether messages are printed to standard output or dropped.
	 */
	private final boolean DEBUG = Boolean.getBoolean( "_FR_DEBUG" );
	/**
	 * Static, so ids keep rising across all instances of this class; getAndIncrement gives the
	 * first request id 0, the next 1, and so on.
	 */
	private static final AtomicLong count = new AtomicLong( 0 );

	/**
	 * Lookup keys for proxy values, consulted only when the request leaves the matching value null
	 * (or its proxy auth as NONE): system property first, then IConfiguration.
	 */
	public static final String PROXY_HOST = "fr.http.proxyHost";
	public static final String PROXY_PORT = "fr.http.proxyPort";
	public static final String PROXY_USERNAME = "fr.http.proxyUser";
	public static final String PROXY_PASSWORD = "fr.http.proxyPassword";
	public static final String PROXY_AUTH_TYPE = "fr.http.proxyAuthType";
	public static final String PROXY_WORKSTATION = "fr.http.proxyWorkstation";
	public static final String PROXY_DOMAIN = "fr.http.proxyDomain";

	public static final String PROXY_ENABLED = "fr.http.proxy.enabled";
	/**
	 * Read on each execute with default true; with a Basic proxy, credentials go out on the first
	 * request instead of after a 407 challenge.
	 */
	public static final String PROXY_PRE_AUTH = "fr.http.pre.auth";
	/**
	 * Read on each execute with default false; when a proxy host is used, a HEAD to the target URL
	 * is sent before the real request.
	 */
	public static final String PROXY_PRE_HEAD = "fr.http.proxy.pre.head";

	/**
	 * When true, every execute points the commons-logging factory at a named Log class before the
	 * client is built; false leaves the factory untouched.
	 */
	private final boolean setCommonsLogging;

	/**
	 * No-argument constructor as required by the component runtime; it turns the commons-logging
	 * redirect on.
	 */
	public HttpFetcherServiceImpl() {
		setCommonsLogging = true;
	}

	/**
	 * For use outside the component runtime, where the caller may opt out of the commons-logging
	 * redirect.
	 */
	public HttpFetcherServiceImpl( final boolean setCommonsLogging ) {
		this.setCommonsLogging = setCommonsLogging;
	}

	/**
	 * When null, log, debug and error fall back to standard output, and only under DEBUG.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IFusionLoggerService iFusionLoggerService;

	/**
	 * When null, getConfig uses ConfigurationHook's instance instead.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	protected volatile IConfiguration iConfiguration;

	/**
	 * When bound, defaultHeaders adds four version headers to every request.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IVersion iVersion;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IHttpRequestBuilder builder( final String url ) throws MalformedURLException {
		// A string the URL constructor rejects fails here, before any request object exists.
		return new HttpRequestBuilderImpl( new URL( url ) );
	}

	public IHttpRequestBuilder builder( final URL url ) {
		return new HttpRequestBuilderImpl( url );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IHttpResponse execute( final IHttpRequest request ) throws HttpException {
		// Set on every call rather than once, so a factory reset elsewhere is overridden again
		// before the next client is built.
		if (setCommonsLogging){
			LogFactory.getFactory().setAttribute( "org.apache.commons.logging.Log", "com.valbevan.fusionreactor.plugin.clw.FRCommonsLoggingFactory" );
		}

		// Start of the measured time: it covers client setup, any proxy pre-steps and execution up
		// to the response headers, not the reading of the body.
		final long nanoStart = System.nanoTime();
		long requestId = count.getAndIncrement();

		// starting
		log( requestId, "[" + request.method() + "] " + request.url().toString(), null );

		// One provider holds both the target and the proxy credentials; each entry is keyed by an
		// AuthScope of host, port and scheme name, so the client picks the entry matching whoever
		// challenges.
		final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

		// A fresh builder per request. useSystemProperties lets the standard JVM networking
		// properties apply unless overridden below. The one timeout value in milliseconds bounds
		// connect, socket read and connection-pool lease alike, and the default headers are sent
		// on every request this client makes.
		final HttpClientBuilder clientBuilder = HttpClientBuilder.create()
				.useSystemProperties()
				.setDefaultHeaders( defaultHeaders( request ) )
				.setDefaultSocketConfig( SocketConfig.custom().setSoKeepAlive( true ).setSoTimeout( request.timeout() ).build() )
				.setDefaultRequestConfig(
						RequestConfig.custom()
								.setConnectTimeout( request.timeout() )
								.setSocketTimeout( request.timeout() )
								.setConnectionRequestTimeout( request.timeout() )
								.setContentCompressionEnabled( request.compressed() )
								.setRedirectsEnabled( request.followRedirects() )
								.setRelativeRedirectsAllowed( request.followRedirects() )
								.build()
				)
				.setDefaultCredentialsProvider( credentialsProvider )
				.setUserAgent( "FusionReactor Agent" );

		// LaxRedirectStrategy also follows redirects answering a POST, which the default strategy
		// does not.
		if ( request.followRedirects() ) {
			clientBuilder.setRedirectStrategy( new LaxRedirectStrategy() );
		}

		// Target credentials are scoped to the URL's host and port; getPort returns -1 when the
		// URL gives no port, and AuthScope treats -1 as any port. Auth values other than BASIC and
		// DIGEST add no credentials.
		switch ( request.auth() ) {
			case BASIC: {
				final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials( request.user(), request.password() );
				credentialsProvider.setCredentials(
						new AuthScope( new HttpHost( request.url().getHost(), request.url().getPort() ), AuthScope.ANY_REALM, request.auth().name() ),
						credentials
				);
				debug( requestId, "Adding BASIC auth, username: %s", credentials.getUserName() );
				break;
			}
			case DIGEST: {
				final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials( request.user(), request.password() );
				credentialsProvider.setCredentials(
						new AuthScope( new HttpHost( request.url().getHost(), request.url().getPort() ), AuthScope.ANY_REALM, request.auth().name() ),
						credentials
				);
				debug( requestId, "Adding DIGEST auth, username: %s", credentials.getUserName() );
			}
		}

		CloseableHttpClient httpClient;

		boolean proxyEnabled = isProxyEnabled( request );
		boolean preHeadConfigured = getBooleanValue( PROXY_PRE_HEAD, false );
		boolean preAuthConfigured = getBooleanValue( PROXY_PRE_AUTH, true );

		// Carries the target auth cache and the pre-set proxy auth state into the main execute;
		// the HEAD probe below runs without it.
		final HttpClientContext context = new HttpClientContext();

		// Pre-auth answers the request's own host up front instead of waiting for a challenge. The
		// auth cache holds the scheme for that host alone, so a redirect to another host is sent
		// without the credentials.
		if ( request.auth() == IHttpRequestBuilder.Auth.BASIC ) {
			if ( request.preAuth() ) {
				final AuthCache authCache = new BasicAuthCache();
				// The protocol is passed so the cached host carries the same scheme as the
				// request.
				authCache.put( new HttpHost( request.url().getHost(), request.url().getPort(), request.url().getProtocol() ), new BasicScheme() );
				context.setAuthCache( authCache );
			}
		}

		// With no proxy host from the request or configuration, the else branch builds the client
		// without an explicit proxy, though JVM proxy properties read by useSystemProperties may
		// still apply.
		if ( proxyEnabled ) {
			final HttpHost proxyHost = getProxyHost( request );
			if ( proxyHost != null ) {
				debug( requestId, "Proxy is configured for %s", proxyHost.toString() );
				clientBuilder.setProxy( proxyHost );

				// Built before the proxy credentials are added; the client consults the same
				// provider instance at request time, so credentials set afterwards still take
				// effect.
				httpClient = clientBuilder.build();

				String user = getProxyUsername( request );
				String pass = getProxyPassword( request );
				// An auth type string in configuration that names no Auth constant makes valueOf
				// throw IllegalArgumentException here, outside any catch, and the client just
				// built is not closed.
				IHttpRequestBuilder.Auth proxyAuth = getProxyAuth( request );
				Credentials proxyCredentials;
				// NONE and any other value leave proxyCredentials null, so no proxy credentials
				// are registered.
				switch ( proxyAuth ) {
					case BASIC:
					case DIGEST:
						proxyCredentials = new UsernamePasswordCredentials( user, pass );
						break;
					case NTLM:
						// NTLM credentials also take a workstation and a domain, either of which
						// may be null when neither the request nor the configuration supplies it.
						proxyCredentials = new NTCredentials( user, pass, getProxyWorkstation( request ), getProxyDomain( request ) );
						break;
					default:
						proxyCredentials = null;
						break;
				}
				if ( proxyCredentials != null ) {
					credentialsProvider.setCredentials(
							new AuthScope( proxyHost, AuthScope.ANY_REALM, proxyAuth.name() ),
							proxyCredentials
					);
					debug( requestId, "Adding proxy %s auth, username: %s", proxyAuth.name(), proxyCredentials.getUserPrincipal().getName() );
				}

				// Only for a Basic proxy with credentials: an AuthState pre-filled with a
				// BasicScheme and those credentials is stored under the context attribute for
				// proxy auth state, so the first request already carries Proxy-Authorization.
				if ( preAuthConfigured && (proxyAuth == IHttpRequestBuilder.Auth.BASIC) && (proxyCredentials != null) ) {
					debug( requestId, "Attempting pre request BASIC challenge." );
					AuthState authState = new AuthState();
					AuthScheme authScheme = new BasicScheme();
					authState.update( authScheme, proxyCredentials );
					context.setAttribute( "http.auth.proxy-scope", authState );

					// we set the challenge
					try {
						// A challenge read from a Proxy-Authenticate header marks the scheme as
						// answering a proxy; the header value holds only the scheme name, with no
						// realm. On failure the client is closed before throwing so it is not left
						// open.
						authScheme.processChallenge( new BasicHeader( "Proxy-Authenticate", proxyAuth.name() ) );
					} catch ( MalformedChallengeException e ) {
						error( "Error while performing pre proxy authentication.", e );
						HttpClientUtils.closeQuietly( httpClient );
						throw new HttpException( "Error while performing pre proxy authentication.", e );
					}
				}

				// The probe's status is only logged; any exception, including a bad URI from
				// toURI, closes the client and fails the whole call.
				if ( preHeadConfigured ) {
					debug( requestId, "Performing a HEAD request prior to POST" );
					try {
						final HttpHead httpHead = new HttpHead( request.url().toURI() );

						final CloseableHttpResponse headResponse = httpClient.execute( httpHead );
						final int statusCode = headResponse.getStatusLine().getStatusCode();
						if ( statusCode != 200 ) {
							debug( requestId, "Non 200 code on pre auth, attempting to continue. Received: [%d]", statusCode );
						}
					} catch ( Exception e ) {
						error( "Error while performing pre head for post.", e );
						HttpClientUtils.closeQuietly( httpClient );
						throw new HttpException( "Error while performing pre head for post.", e );
					}
				}
			} else {
				debug( requestId, "Proxy enabled but not configured." );
				httpClient = clientBuilder.build();
			}

		} else {
			debug( requestId, "No Proxy configured." );
			httpClient = clientBuilder.build();
		}

		// Stays null only on paths that throw, so execute below always receives a built method.
		HttpRequestBase httpMethod = null;

		try {
			// toURI can throw URISyntaxException, which the general catch logs and wraps.
			switch ( request.method() ) {
				case GET: {

					httpMethod = new HttpGet( request.url().toURI() );

					debug( requestId, "Constructing GET request." );
					break;
				}
				case POST: {
					HttpPost httpPost = new HttpPost( request.url().toURI() );

					httpMethod = httpPost;

					// Only POST sends a body; buildEntity throws HttpException for a missing or
					// unsupported body, which the first catch rethrows unchanged.
					final HttpEntity entity = buildEntity( request );
					httpPost.setEntity( entity );

					debug( requestId, "Constructing POST request with body: %s", entity.toString() );

					break;
				}
				case HEAD: {
					httpMethod = new HttpHead( request.url().toURI() );

					debug( requestId, "Constructing HEAD request." );
					break;
				}
				case PATCH: {
					httpMethod = new HttpPatch( request.url().toURI() );

					debug( requestId, "Constructing PATCH request." );
					break;
				}
				default: {
					// Any other method value is rejected here, and the catch below closes the
					// client.
					throw new HttpException( "Unsupported Method" );
				}
			}
		} catch ( HttpException he ) {
			HttpClientUtils.closeQuietly( httpClient );
			throw he;
		} catch ( Exception e ) {
			error( "Unable to create underlying request.", e );
			HttpClientUtils.closeQuietly( httpClient );
			throw new HttpException( e.getMessage(), e );
		}

		final CloseableHttpResponse response;
		try {
			debug( requestId, "Executing request." );
			// On IOException the client is closed here; on success ownership of both the client
			// and the response passes to the returned object.
			response = httpClient.execute( httpMethod, context );
		} catch ( IOException e ) {
			debug( "Error processing request.", e );
			HttpClientUtils.closeQuietly( httpClient );
			throw new HttpException( e.getMessage(), e );
		}

		final long nanoEnd = System.nanoTime();

		// Content-Length may be absent, for example with a chunked body, and then an empty string
		// is logged.
		final Header contentLength = response.getFirstHeader( "Content-Length" );
		// Nanoseconds become seconds for the log: 1,500,000,000 ns gives 1.5.
		log( requestId, "Request complete, response code '%s', content-length '%s', duration '%f's",
				response.getStatusLine(),
				contentLength != null ? contentLength.getValue() : "",
				((float)(nanoEnd - nanoStart)) / 1000000000.0
		);

		// The caller must close this response to release the connection and the client. entity()
		// returns the live stream, which can be read once, and entityToString consumes it. Both
		// return null when there is no body, as for HEAD.
		return new IHttpResponse() {
			public long durationNano() {
				return nanoEnd - nanoStart;
			}

			// Milliseconds, truncated: 2,345,678 ns gives 2.
			public long duration() {
				return (long)((nanoEnd - nanoStart) / 1000000.0);
			}

			@Override
			public int statusCode() {
				return response.getStatusLine().getStatusCode();
			}

			public String statusLine() {
				return response.getStatusLine().toString();
			}

			public String statusText() {
				return response.getStatusLine().getReasonPhrase();
			}

			public InputStream entity() throws IOException {
				final HttpEntity entity = response.getEntity();
				if ( entity != null ) {
					return entity.getContent();
				}
				return null;
			}

			@Override
			public String entityToString() throws IOException {
				final InputStream is = entity();
				if ( is != null ) {
					return StreamUtils.streamToString( is );
				}

				return null;
			}

			// Builds a fresh map on each call, keyed by header name exactly as received, so names
			// differing only in case become separate keys; repeated values collapse in the set and
			// their order is lost.
			public Map<String, Set<String>> headers() {
				final HashMap<String, Set<String>> headers = new HashMap<String, Set<String>>();

				final HeaderIterator headerIterator = response.headerIterator();
				while ( headerIterator.hasNext() ) {
					final Header header = headerIterator.nextHeader();
					Set<String> strings = headers.get( header.getName() );
					if ( strings == null ) {
						strings = new HashSet<String>();
						strings.add( header.getValue() );
						headers.put( header.getName(), strings );
					} else {
						strings.add( header.getValue() );
					}
				}

				return headers;
			}

			// Empty list rather than null when the header is absent; values keep the order in
			// which they arrived.
			public List<String> header( final String key ) {
				final Header[] headers = response.getHeaders( key );
				final List<String> list = new ArrayList<String>();
				for ( Header header : headers ) {
					list.add( header.getValue() );
				}

				return list;
			}


			// Returns the first value only, or null when the header is absent.
			public String getFirstHeader( final String key ) {
				final Header[] headers = response.getHeaders( key );
				for ( Header header : headers ) {
					return header.getValue();
				}

				return null;
			}

			public IHttpRequest request() {
				return request;
			}

			@Override
			public void close() throws IOException {
				// The client was built for this call alone, so it is closed with the response.
				try {
					// The finally block closes the client even when closing the response throws.
					response.close();
				} finally {
					httpClient.close();
				}
			}
		};
	}

	/**
	 * Checks the entity's type in a fixed order and throws for null or for an unlisted type.
	 * InputStream and File bodies use neither contentType nor encoding; byte[] uses both; Map and
	 * String use only encoding.
	 */
	private HttpEntity buildEntity( final IHttpRequest request ) throws UnsupportedEncodingException, HttpException {
		final Object entity = request.entity();

		if ( entity == null ) {
			throw new HttpException( "No entity set for POST." );
		}

		if ( entity instanceof InputStream ) {
			// Built with no length, so the body is streamed from the caller's stream and sent
			// without a known Content-Length.
			return new InputStreamEntity( (InputStream)entity );
		}

		if ( entity instanceof File ) {
			return new ProgressStreamEntity( (File)entity );
		}

		if ( entity instanceof byte[] ) {
			ByteArrayEntity byteArrayEntity = new ByteArrayEntity( (byte[])entity, ContentType.parse( request.contentType() ) );
			// The request's encoding becomes the Content-Encoding header of this body.
			byteArrayEntity.setContentEncoding( request.encoding() );
			return byteArrayEntity;
		}
		if ( entity instanceof Map ) {
			final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			// Each map entry becomes one form field, URL-encoded with the request's encoding as
			// the charset, in the map's iteration order.
			final Map<String, String> mapEntity = (Map)entity;
			for ( Map.Entry<String, String> entry : mapEntity.entrySet() ) {
				pairs.add( new BasicNameValuePair( entry.getKey(), entry.getValue() ) );
			}

			return new UrlEncodedFormEntity( pairs, request.encoding() );
		}
		if ( entity instanceof String ) {
			return new StringEntity( (String)entity, request.encoding() );
		}

		throw new HttpException( "Unsupported post body." );
	}

	/**
	 * Convenience overload that runs a request built with the builder's defaults; a malformed
	 * string fails in builder before any client is made.
	 */
	public IHttpResponse execute(
			final String url ) throws MalformedURLException, HttpException {
		return execute( builder( url ).build() );
	}

	public IHttpResponse execute( final URL url ) throws HttpException {
		return execute( new HttpRequestBuilderImpl( url ).build() );
	}

	/**
	 * The list holds version headers first, then instance headers, then the request's own headers,
	 * and the client applies it as the default headers on every request it sends.
	 */
	private Collection<? extends Header> defaultHeaders( final IHttpRequest request ) {
		final List<Header> headers = new ArrayList<Header>();

		if ( iVersion != null ) {
			headers.add( new BasicHeader( "X-Fusion-Reactor-Version", iVersion.getVersion() ) );
			headers.add( new BasicHeader( "X-Fusion-Reactor-Build", iVersion.getBuildNumber() ) );
			headers.add( new BasicHeader( "X-Fusion-Reactor-SVN-Branch", iVersion.getBranch() ) );
			headers.add( new BasicHeader( "X-Fusion-Reactor-SVN-Rev", iVersion.getCommitRevision() ) );
		}

		final IConfiguration config = getConfig();
		if ( config != null ) {
			// Missing configuration values are sent as "Unknown" instead of leaving the header
			// out.
			headers.add( new BasicHeader( "X-Fusion-Reactor-FRUID", config.getStringValueOrDefault( "fruid", "Unknown" ) ) );
			headers.add( new BasicHeader( "X-Fusion-Reactor-Instance-Name", config.getStringValueOrDefault( "name", "Unknown" ) ) );
		}

		for ( Map.Entry<String, String> entry : request.headers().entrySet() ) {
			headers.add( new BasicHeader( entry.getKey(), entry.getValue() ) );
		}

		return headers;
	}

	private boolean isProxyEnabled( final IHttpRequest request ) {
		return request.proxyEnabled();
	}

	private IConfiguration getConfig() {
		if ( iConfiguration == null ) {
			return ConfigurationHook.getInstance();
		}
		return iConfiguration;
	}

	/**
	 * A system property overrides configuration; otherwise the configuration's encoded-value
	 * accessor is used, which is where the proxy password is read.
	 */
	private String getEncodedValue( String key ) {
		String property = System.getProperty( key );
		if ( property == null ) {
			return getConfig().getEncodedValue( key );
		}
		return property;
	}

	private String getStringValue( String key, String def ) {
		String property = System.getProperty( key );
		if ( property == null ) {
			return getConfig().getStringValueOrDefault( key, def );
		}
		return property;
	}

	private int getIntegerValue( String key, int def ) {
		String property = System.getProperty( key );
		if ( property == null ) {
			return getConfig().getIntValueOrDefault( key, def );
		}
		// A non-numeric system property makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf( property );
	}

	protected boolean getBooleanValue( String key, boolean def ) {
		String property = System.getProperty( key );
		if ( property == null ) {
			final IConfiguration config = getConfig();
			return config.getBooleanValueOrDefault( key, def );
		}
		// Any value other than "true", ignoring case, reads as false: "yes" gives false.
		return Boolean.valueOf( property );
	}

	/**
	 * A non-null password on the request wins over the system property and configuration.
	 */
	private String getProxyPassword( final IHttpRequest request ) {
		final String proxyPassword = request.proxyPassword();
		if ( proxyPassword != null ) {
			return proxyPassword;
		}
		return getEncodedValue( PROXY_PASSWORD );
	}

	private String getProxyUsername( final IHttpRequest request ) {
		final String proxyUser = request.proxyUser();
		if ( proxyUser != null ) {
			return proxyUser;
		}
		return getStringValue( PROXY_USERNAME, null );
	}

	/**
	 * NONE on the request means no choice was made, so configuration decides, with NONE as its
	 * default. The value is upper-cased first, so "basic" gives BASIC.
	 */
	private IHttpRequestBuilder.Auth getProxyAuth( final IHttpRequest request ) {

		final IHttpRequestBuilder.Auth proxyAuth = request.proxyAuth();
		if ( proxyAuth != IHttpRequestBuilder.Auth.NONE ) {
			return proxyAuth;
		}

		final String authType = getStringValue( PROXY_AUTH_TYPE, "NONE" );

		return IHttpRequestBuilder.Auth.valueOf( authType.toUpperCase() );
	}

	/**
	 * The request's host wins, and then only the request's port is used with it; the configured
	 * port is paired only with the configured host. A port of -1 leaves HttpHost to use the
	 * scheme's default port. With neither host set, null tells execute that no proxy is
	 * configured.
	 */
	private HttpHost getProxyHost( final IHttpRequest request ) {
		final String hostname = request.proxyHost();
		final int port = request.proxyPort();
		if ( hostname != null ) {
			if ( port == -1 ) {
				return new HttpHost( hostname );
			}
			return new HttpHost( hostname, port );
		}
		final String host = getStringValue( PROXY_HOST, null );
		if ( host == null ) {
			return null;
		}
		final int configuredPort = getIntegerValue( PROXY_PORT, -1 );
		if ( configuredPort == -1 ) {
			return new HttpHost( host );
		}
		return new HttpHost( host, configuredPort );
	}

	private String getProxyDomain( final IHttpRequest request ) {
		final String proxyDomain = request.proxyDomain();
		if ( proxyDomain != null ) {
			return proxyDomain;
		}
		return getStringValue( PROXY_DOMAIN, null );
	}

	private String getProxyWorkstation( final IHttpRequest request ) {
		final String proxyWorkstation = request.proxyWorkstation();
		if ( proxyWorkstation != null ) {
			return proxyWorkstation;
		}
		return getStringValue( PROXY_WORKSTATION, null );
	}

	/**
	 * A null args array, as passed by the starting message, prints the message unformatted, so a
	 * URL containing '%' cannot break String.format. Messages go out at INFO.
	 */
	private void log( final long id, final String message, final Object... args ) {
		final IFusionLoggerService iFusionLoggerService = this.iFusionLoggerService;
		if ( iFusionLoggerService == null ) {
			if ( DEBUG ) {
				if ( args != null ) {
					System.out.println( new Date() + " FusionReactor [HTTP] [" + id + "] " + String.format( message, args ) );
				} else {
					System.out.println( new Date() + " FusionReactor [HTTP] [" + id + "] " + message );
				}
			}
		} else {
			if ( args != null ) {
				iFusionLoggerService.log( "HTTP", Level.INFO, "[" + id + "] " + String.format( message, args ), null );
			} else {
				iFusionLoggerService.log( "HTTP", Level.INFO, "[" + id + "] " + message, null );
			}
		}
	}

	/**
	 * With a logger bound, the message is formatted only when FINEST is loggable, so nothing is
	 * formatted when that level is off.
	 */
	private void debug( final long id, final String messageFormat, final Object... args ) {
		final IFusionLoggerService iFusionLoggerService = this.iFusionLoggerService;
		if ( iFusionLoggerService == null ) {
			if ( DEBUG ) {
				System.out.println( new Date() + " FusionReactor [HTTP] [" + id + "] " + String.format( messageFormat, args ) );
			}
		} else {
			if ( iFusionLoggerService.isLoggable( "HTTP", Level.FINEST ) ) {
				iFusionLoggerService.log( "HTTP", Level.FINEST, "[" + id + "] " + String.format( messageFormat, args ), null );
			}
		}
	}

	/**
	 * Carries no request id; used for the failure of the main execute.
	 */
	private void debug( final String message, final Throwable t ) {
		final IFusionLoggerService iFusionLoggerService = this.iFusionLoggerService;
		if ( iFusionLoggerService == null ) {
			if ( DEBUG ) {
				System.out.println( new Date() + " FusionReactor [HTTP] " + message );
				if ( t != null ) {
					t.printStackTrace( System.out );
				}
			}
		} else {
			iFusionLoggerService.log( "HTTP", Level.FINEST, message, t );
		}
	}

	/**
	 * Logged at SEVERE when a logger is bound.
	 */
	private void error( final String message, final Throwable t ) {
		final IFusionLoggerService iFusionLoggerService = this.iFusionLoggerService;
		if ( iFusionLoggerService == null ) {
			if ( DEBUG ) {
				System.out.println( new Date() + " FusionReactor [HTTP] " + message );
				if ( t != null ) {
					t.printStackTrace( System.out );
				}
			}
		} else {
			iFusionLoggerService.log( "HTTP", Level.SEVERE, message, t );
		}
	}

	/**
	 * Each unbind clears the field only if it still holds that same instance, so a replacement
	 * bound before the old one is unbound stays in place.
	 */
	protected void bindIFusionLoggerService( final IFusionLoggerService iFusionLoggerService ) {
		this.iFusionLoggerService = iFusionLoggerService;
	}

	protected void unbindIFusionLoggerService( final IFusionLoggerService service ) {
		if ( iFusionLoggerService == service ) {
			this.iFusionLoggerService = null;
		}
	}

	protected void bindIConfiguration( final IConfiguration iConfiguration ) {
		this.iConfiguration = iConfiguration;
	}

	protected void unbindIConfiguration( final IConfiguration configuration ) {
		if ( this.iConfiguration == configuration ) {
			this.iConfiguration = null;
		}
	}

	protected void bindIVersion( final IVersion iVersion ) {
		this.iVersion = iVersion;
	}

	protected void unbindIVersion( final IVersion version ) {
		if ( this.iVersion == version ) {
			this.iVersion = null;
		}
	}
}
