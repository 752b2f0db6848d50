package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.plugin.toolkit.http.entities.ProgressStreamEntity;
import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;
import com.valbevan.fusionreactor.toolkit.HTTPConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the settings of one request plus the status, headers and exception of the last one. Its
 * fields are mutable and unsynchronized.
 */
public class HTTPFetcher {

    // defaults to true
    public static final boolean PRE_AUTH = Boolean.valueOf( System.getProperty( "fr.http.pre.auth", "true" ) );
    /**
     * Read once at class load; false unless the property is "true".
     */
    public static final boolean PROXY_POST_PRE_HEAD = Boolean.getBoolean( "fr.http.proxy.pre.head" );

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HEAD = "HEAD";
    public static final String UTF8 = "utf-8";
    public static final String RESPONSE_AUTH_HEADER = "WWW-Authenticate";
    public static final String PROXY_AUTHENTICATE = "Proxy-Authenticate";

    /**
     * In milliseconds and read once at class load. A missing or non-numeric value gives 30000.
     */
    private static final int TIME_OUT = Integer.getInteger( "fr.http.proxyTimeout", 30000 );

    private String encoding = UTF8;
    private String method = GET;
    private final URL url;
    /**
     * Insertion order is kept, so form fields are encoded in the order they were first set.
     * Setting a key again replaces its value in place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * Holds one value per name: a second putHeader with the same name replaces the first. Send
     * order is not kept.
     */
    private final Map<String, String> requestHeaders = new HashMap<String, String>();
    private int responseCode;
    private Map<String, List<String>> responseHeaders;
    private HttpEntity postEntity;
    private Exception caughtException;

    private HttpHost proxy;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyAuthType;
    private String proxyWorkstation;
    private String proxyDomain;

    public static final String PROXY_HOST = "fr.http.proxyHost";
    public static final String PROXY_PORT = "fr.http.proxyPort";
    public static final String PROXY_USERNAME = "fr.http.proxyUser";
    public static final String PROXY_PASSWORD = "fr.http.proxyPassword";
    public static final String PROXY_AUTH_TYPE = "fr.http.proxyAuthType";
    public static final String PROXY_WORKSTATION = "fr.http.proxyWorkstation";
    public static final String PROXY_DOMAIN = "fr.http.proxyDomain";

    /**
     * Builder and context live as long as the fetcher. Proxy, credentials, auth state and auth
     * cache therefore carry over between fetches.
     */
    private final HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    private final HttpClientContext context = new HttpClientContext();
    private boolean compress = false;
    private Credentials proxyCreds;

    /**
     * Per-instance copy so the package constructor can override it.
     */
    private boolean isPreAuth = PRE_AUTH;

    /**
     * Constructs a new HTTPFetcher pointing to the specified URL. The request will be sent using GET.
     *
     * @param url the URL to fetch the response from.
     * @throws MalformedURLException if the String can't be parsed as an URL
     */
    public HTTPFetcher( String url ) throws MalformedURLException {
        this(new URL( url ));
    }// end constructor

    /**
     * Package access constructor that sets isPreAuth explicitly.
     * Constructs a new HTTPFetcher pointing to the specified URL. The request will be sent using GET.
     *
     * @param url the URL to fetch the response from.
     * @param isPreAuth whether to set up pre-emptive basic proxy authentication
     * @throws MalformedURLException if the String can't be parsed as an URL
     */
    HTTPFetcher( String url, boolean isPreAuth ) throws MalformedURLException {
        this( new URL( url ) );
        // Applied after the delegating constructor, overriding the PRE_AUTH default.
        this.isPreAuth = isPreAuth;
    }// end constructor

    /**
     * Constructs a new HTTPFetcher pointing to the specified URL. The request will be sent using GET.
     */
    public HTTPFetcher( URL url ) {
        this.url = url;
    }// end constructor

    /**
     * Sends the request and returns the data from the page. Uses the timeout from fr.http.proxyTimeout, 30 seconds by default.
     *
     * @return the data from the page.
     */
    public String fetchData() {
        return fetchData( TIME_OUT );
    }

    /**
     * Sends the request and returns the data from the page. NOTE: will send a HEAD first if the method is POST,
     * a proxy is set and fr.http.proxy.pre.head is true.
     *
     * @param timeout how long to wait for the HTTP connection to complete
     * @return the body of the response.
     */
    public String fetchData( int timeout ) {

        return fetchData( timeout, PROXY_POST_PRE_HEAD );
    }

    /**
     * default access for control of the HEAD request
     *
     * @param timeout      how long to wait for the HTTP connection to complete
     * @param sendPreHead whether to send the pre HEAD
     * @return the body of the response
     */
    String fetchData( int timeout, boolean sendPreHead ) {

        // Send a HEAD through the same proxy before the POST; its response is ignored.
        if ( this.method.equals( POST ) && this.proxy != null && sendPreHead ) {
            // The helper gets none of this fetcher's headers or parameters, and its pre-auth flag
            // comes from PRE_AUTH rather than this instance. configureProxyManual reuses the
            // already resolved proxy values instead of consulting the system properties again.
            HTTPFetcher httpFetcher = new HTTPFetcher( this.url );
            try {
                httpFetcher.configureProxyManual( this.proxyHost, String.valueOf( this.proxyPort ), this.proxyUsername, this.proxyPassword, this.proxyAuthType, this.proxyWorkstation, this.proxyDomain );
            } catch ( AuthSchemeNotFoundException e ) {
                // ignored, the HEAD is only a preliminary request
            }
            httpFetcher.setMethod( HEAD );
            // Its method is HEAD, so the nested call cannot send another pre-HEAD. Its body,
            // status and exception are discarded.
            httpFetcher.fetchData( timeout );
        }

        // Null for any method other than exactly "GET", "POST" or "HEAD". In that case sendRequest
        // sends nothing and returns "".
        HttpRequestBase req = buildRequest();

        return sendRequest( req, timeout );
    }

    /**
     * generate the request
     * @return the request
     */
    private HttpRequestBase buildRequest() {

        // Apache HTTPClient Request build.
        if ( this.method.equals( GET ) ) {

            return new HttpGet( this.url.toString() );
        } else if ( this.method.equals( POST ) ) {

            HttpPost req = new HttpPost( this.url.toString() );
            // Only replaces postEntity when parameters exist, so an entity from setFilePostEntity,
            // setMultiPartPostEntity, setStringEntity or setByteArrayEntity survives. Those
            // setters clear the parameters, which keeps the two kinds of body exclusive.
            setUpPostParams();
            // postEntity is null when neither parameters nor an entity were set, giving a POST
            // without a body.
            req.setEntity( this.postEntity );
            return req;
        } else if ( this.method.equals( HEAD ) ) {

            return new HttpHead( this.url.toString() );
        }

        return null;
    }

    /**
     * send the built request
     * @param req the request
     * @param timeout the timeout
     * @return the returned body
     */
    private String sendRequest( HttpRequestBase req, int timeout ) {

        String ret = "";
        if ( req != null ) {

            // If auth type is basic, set up pre-emptive authentication.
            if ( this.isPreAuth && this.proxyAuthType != null && this.proxyAuthType.equals( "Basic" ) && this.proxyCreds != null ) {

                // Create AuthState instance
                AuthState authState = new AuthState();

                AuthScheme authScheme = new BasicScheme();

                // Put the BASIC auth scheme and credentials into the proxy auth state
                authState.update( authScheme, this.proxyCreds );
                // The state stays in the shared context, so later fetches on this instance reuse
                // it.
                this.context.setAttribute( HttpClientContext.PROXY_AUTH_STATE, authState );

                // Trick the proxy handling into believing it received a BASIC challenge.
                // Avoids having to match the auth challenge exactly since we know what to expect
                try {
                    authScheme.processChallenge( new BasicHeader( PROXY_AUTHENTICATE, this.proxyAuthType ) );
                } catch ( MalformedChallengeException e ) {
                    this.caughtException = e;
                    // Returns before sending, so responseCode and responseHeaders keep the values
                    // of any earlier fetch.
                    return null;
                }
            }

            // Set connection timeout and request TimeOut.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout( timeout ).setSocketTimeout( timeout ).setConnectionRequestTimeout( timeout ).setContentCompressionEnabled( this.compress ).build();
            req.setConfig( requestConfig );

            // set the request headers
            for ( Map.Entry<String, String> kv : this.requestHeaders.entrySet() ) {

                req.addHeader( kv.getKey(), kv.getValue() );
            }

            CloseableHttpResponse response = null;
            CloseableHttpClient client = null;
            try {

                // A new client is built on every call from the shared builder, which keeps any
                // proxy set earlier, and is closed with its connections when the call ends.
                // useSystemProperties also applies the standard JVM networking properties.
                client = this.clientBuilder.useSystemProperties().build();
                response = client.execute( req, this.context );
                this.responseCode = response.getStatusLine().getStatusCode();

                // get the response headers
                this.responseHeaders = parseResponseHeaders( response.getAllHeaders() );

                // If auth type is digest and status code is 407 then resend with the digest info from the challenge.
                if ( this.responseCode == 407 && "Digest".equals( this.proxyAuthType ) ) {
                    // Header names are looked up case-sensitively, so the proxy must send
                    // "Proxy-Authenticate" in exactly this casing.
                    if ( this.responseHeaders.containsKey( PROXY_AUTHENTICATE ) && getFromElements( this.responseHeaders.get( PROXY_AUTHENTICATE ), "nonce" ) != null ) {

                        // Must run after the 407's headers are parsed above, because the realm and
                        // nonce are read from this.responseHeaders.
                        setDigestAuthInfo();

                        // Sends the same request object once more with the digest scheme cached.
                        // There is no further retry if this one also returns 407.
                        response = client.execute( req, this.context );
                        this.responseCode = response.getStatusLine().getStatusCode();
                        // get the response headers
                        this.responseHeaders = parseResponseHeaders( response.getAllHeaders() );
                    }
                }

                if ( response.getEntity() != null ) {
                    // get the returned data
                    ret = streamToString( response.getEntity().getContent() );
                } else {
                    // A response without an entity, such as a HEAD response, yields null even
                    // though status and headers were updated.
                    return null;
                }

                response.close();

            } catch ( IOException e ) {
                // -1 marks a failed exchange; getStatusCodeString reports it as "Connection
                // Error".
                this.responseCode = -1;
                this.caughtException = e;
                ret = null;
            } finally {
                HttpClientUtils.closeQuietly( client );
            }
        }
        // "" here means no request was built.
        return ret;
    }

    /**
     * parse the response headers into the map
     *
     * @param headers the header array to parse
     * @return map of name, value pairs
     */
    private Map<String, List<String>> parseResponseHeaders( Header[] headers ) {
        // Keys keep the casing the server used, and lookups are case-sensitive. A repeated header
        // name replaces the values of the earlier one. Each comma-separated element becomes
        // "name=value", or just the name when it has no value.
        Map<String, List<String>> ret = new HashMap<String, List<String>>();
        for ( Header header : headers ) {
            List<String> values = new ArrayList<String>();
            for ( HeaderElement headerElement : header.getElements() ) {
                if ( headerElement.getValue() != null && !headerElement.getValue().isEmpty() ) {
                    values.add( headerElement.getName() + "=" + headerElement.getValue() );
                } else {
                    values.add( headerElement.getName() );
                }
            }
            ret.put( header.getName(), values );
        }
        return ret;
    }

    /**
     * turn the stream into a string
     *
     * @param stream the stream to read
     * @return the contents of the stream
     */
    private String streamToString( InputStream stream ) {

        // Reads 4096 chars at a time until end of stream, decoding with this.encoding rather than
        // the charset the response declares. An unsupported encoding or a read error returns null
        // and is kept as the caught exception.
        final char[] buffer = new char[4096];
        StringBuilder out = new StringBuilder();
        try {
            final Reader in = new InputStreamReader( stream, this.encoding );
            try {
                for ( ; ; ) {
                    int rsz = in.read( buffer, 0, buffer.length );
                    if ( rsz < 0 ) {
                        break;
                    }
                    out.append( buffer, 0, rsz );
                }
            } finally {
                in.close();
            }
        } catch ( UnsupportedEncodingException ex ) {
            this.caughtException = ex;
            return null;
        } catch ( IOException ex ) {
            this.caughtException = ex;
            return null;
        }
        return out.toString();
    }

    /**
     * add the parameters to a post request
     */
    private void setUpPostParams() {
        // create the post parms
        if ( this.parameters != null && !this.parameters.isEmpty() ) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            for ( Map.Entry<String, String> kv : this.parameters.entrySet() ) {
                params.add( new BasicNameValuePair( kv.getKey(), kv.getValue() ) );
            }
            try {
                // If the encoding is unsupported, postEntity keeps its previous value.
                this.postEntity = new UrlEncodedFormEntity( params, this.encoding );
            } catch ( UnsupportedEncodingException ex ) {
            }
        }
    }

    /**
     * Gets the status code of the previous request.
     *
     * @return the status code.
     */
    public int getStatusCode() {
        return this.responseCode;
    }

    /**
     * Gets the response headers associated with the previous request
     *
     * @return the headers a map from name to list of values
     */
    public Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    /**
     * Gets the response header associated with the provided key
     *
     * @param key the header name to access
     * @return the header value(s) if present
     */
    public List<String> getResponseHeader( String key ) {
        return this.responseHeaders != null ? this.responseHeaders.get( key ) : null;
    }

    /**
     * Returns the statuscode converted to a human readable string
     *
     * @return the status code as a human readable string
     */
    public String getStatusCodeString() {
        // Before any fetch responseCode is 0 and is passed on as is.
        if ( this.responseCode == -1 ) {
            return "Connection Error";
        }
        return HTTPConstants.getStringCode( this.responseCode );
    }

    /**
     * Adds a post parameter for this HTTPFetcher. This also forces the HTTPFetcher to use POST instead of GET. This will clear any previous posted Files, if present.
     *
     * @param key   the name of the post attribute
     * @param value the value of the post attribute
     */
    public void setPostParameter( String key, String value ) {
        this.method = POST;
        // Clearing the entity makes buildRequest rebuild a form entity from all parameters set so
        // far.
        this.postEntity = null;
        this.parameters.put( key, value );
    }

    /**
     * Sets a single file to post. Forces a swicth to POST and clears any previous post parameters/files
     *
     * @param file the file to send
     */
    public void setFilePostEntity( File file ) {
        this.method = POST;
        this.parameters.clear();

        this.postEntity = new ProgressStreamEntity( file );
    }

    /**
     * Attempts to retrieve the progress of any ongoing post file writing operation. Only works if {@link #setFilePostEntity(java.io.File)} was called to set the post body.
     *
     * @return the retrieved progress, or -1 if not listening for a file post
     */
    public int getProgress() {
        // Also -1 when the body is a form, string, byte array or multipart entity.
        if ( this.postEntity instanceof ProgressStreamEntity ) {
            return ( (ProgressStreamEntity) this.postEntity ).getProgress();
        } else {
            return -1;
        }
    }

    /**
     * Sets the post body to a multipart file. Clears previous post parameters
     *
     * @param file the file to include inside this multipart post
     */
    public void setMultiPartPostEntity( File file ) {
        this.method = POST;
        this.parameters.clear();
        this.postEntity = MultipartEntityBuilder.create().addBinaryBody( "file", file ).build();
    }

    /**
     * Sets the post body to a string entity with the provided content type.
     *
     * @param data the string for this entity
     * @param type the content type to use
     */
    public void setStringEntity( String data, ContentType type ) {
        this.method = POST;
        this.parameters.clear();
        this.postEntity = new StringEntity( data, type );
    }

    /**
     * Sets the post body to a byte array.
     *
     * @param data            the array to send
     * @param type            the type of the data
     * @param contentEncoding the encoding of the data
     */
    public void setByteArrayEntity( byte[] data, ContentType type, String contentEncoding ) {
        this.method = POST;
        this.parameters.clear();
        this.postEntity = new ByteArrayEntity( data, type );
        ( (ByteArrayEntity) this.postEntity ).setContentEncoding( contentEncoding );
    }

    /**
     * Changes the request method. e.g. POST or GET.
     *
     * @param s the method to use
     */
    public void setMethod( String s ) {
        // Compared case-sensitively against "GET", "POST" and "HEAD", and any other value sends
        // nothing. Switching back to GET leaves post parameters stored but unsent.
        this.method = s;
    }

    /**
     * Adds a request header.
     *
     * @param name  the name of the header
     * @param value the value of the header
     */
    public final void putHeader( String name, String value ) {
        this.requestHeaders.put( name, value );
    }

    /**
     * Sets the encoding to be used when posting data and reading the response. This field defaults to UTF-8.
     *
     * @param encoding the encoding of the data
     */
    public void setEncoding( String encoding ) {
        this.encoding = encoding;
    }

    /**
     * Changes the use of content compression. By default this is false
     *
     * @param isEnabled if the content compression should be used
     */
    public void setContentCompression( boolean isEnabled ) {
        this.compress = isEnabled;
    }

    /**
     * Puts a digest scheme with the realm and nonce of the last proxy challenge into the auth cache for the proxy.
     */
    private void setDigestAuthInfo() {

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        DigestScheme digestScheme = new DigestScheme();
        digestScheme.overrideParamter( "realm", getProxyRealm() );
        digestScheme.overrideParamter( "nonce", getProxyNonce() );
        // Keyed by this.proxy, so a proxy must be configured. A new cache replaces any earlier one
        // in the context. Realm or nonce is null when the last response had no Proxy-Authenticate
        // header.
        authCache.put( this.proxy, digestScheme );
        this.context.setAuthCache( authCache );
        // The refused exchange left the proxy auth state failed, and a failed state sends no
        // credentials; a fresh one lets the cached scheme answer up front.
        this.context.setAttribute( HttpClientContext.PROXY_AUTH_STATE, new AuthState() );
    }

    /**
     * Calls {@link #configureProxy(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)}with null values.
     *
     * @param host the host
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxy( final String host ) throws AuthSchemeNotFoundException {
        this.configureProxy( host, null, null, null, null, null, null );
    }

    /**
     * Calls {@link #configureProxy(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)}with null values.
     *
     * @param host the host
     * @param port the port
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxy( final String host, final String port ) throws AuthSchemeNotFoundException {
        this.configureProxy( host, port, null, null, null, null, null );
    }

    /**
     * Calls {@link #configureProxy(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)}with null values.
     *
     * @param host     the host
     * @param port     the port
     * @param username the username
     * @param password the password
     * @param authType the authType
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxy( final String host, final String port, final String username, final String password, final String authType ) throws AuthSchemeNotFoundException {
        this.configureProxy( host, port, username, password, authType, null, null );
    }

    /**
     * Configures the proxy, JVM supplied properties taking precedence over the supplied args.
     *
     * @param host          the host name, IP address or 'null' to use JVM supplied.
     * @param port          the post number as a string, or 'null' to use JVM supplied or 1080.
     * @param username      the username information for Proxy entry, or 'null' to use JVM supplied.
     * @param password      the password information for Proxy entry, or 'null' to use JVM supplied.
     * @param authType      the method of authentication of the Proxy, or 'null' to use 'Basic' or JVM supplied.
     * @param workstation   the workstation name for NTLM auth, or 'null' to use JVM supplied.
     * @param domain        the domain when using NTLM auth, or 'null' to use JVM supplied.
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxy( final String host, final String port, final String username, final String password, final String authType, final String workstation, final String domain ) throws AuthSchemeNotFoundException {
        // Each value prefers a non-empty fr.http.* system property over the argument.
        this.proxyHost = getProxyHost( host );
        // A non-numeric port, from the property or the argument, throws NumberFormatException.
        this.proxyPort = getProxyPort( port );
        this.proxyUsername = getProxyUsername( username );
        this.proxyPassword = getProxyPassword( password );
        this.proxyAuthType = getProxyAuthType( authType );
        this.proxyWorkstation = getProxyWorkStation( workstation );
        this.proxyDomain = getProxyDomain( domain );

        // With no host, setProxy leaves this.proxy as it was, possibly from an earlier call.
        // Authentication is only set up when a proxy exists.
        setProxy( this.proxyHost, this.proxyPort );
        if ( this.proxy != null ) {
            setProxyAuthentication( this.proxyUsername, this.proxyPassword, this.proxyAuthType, this.proxyWorkstation, this.proxyDomain );
        }
    }

    /**
     * Configures the proxy from the supplied args only, without deferring to JVM supplied properties.
     *
     * @param host          the host name or IP address, or 'null' for no proxy.
     * @param port          the post number as a string, or 'null' to use 1080.
     * @param username      the username information for Proxy entry.
     * @param password      the password information for Proxy entry.
     * @param authType      the method of authentication of the Proxy.
     * @param workstation   the workstation name for NTLM auth.
     * @param domain        the domain when using NTLM auth.
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxyManual( final String host, final String port, final String username, final String password, final String authType, final String workstation, final String domain ) throws AuthSchemeNotFoundException {

        this.proxyHost = host;
        Integer actualProxyPort;
        // A null or empty port defaults to 1080. Unlike configureProxy, a null authType is not
        // defaulted to "Basic", so no credentials are set.
        if ( port == null || port.isEmpty() ) {
            actualProxyPort = 1080;
        } else {
            actualProxyPort = Integer.valueOf( port );
        }
        this.proxyPort = actualProxyPort;
        this.proxyUsername = username;
        this.proxyPassword = password;
        this.proxyAuthType = authType;
        this.proxyWorkstation = workstation;
        this.proxyDomain = domain;

        setProxy( this.proxyHost, this.proxyPort );
        if ( this.proxy != null ) {
            setProxyAuthentication( this.proxyUsername, this.proxyPassword, this.proxyAuthType, this.proxyWorkstation, this.proxyDomain );
        }
    }

    /**
     * Calls {@link #configureProxyManual(String, String, String, String, String, String, String)}with null values.
     * @param host the host
     * @param port the port
     * @param username the username
     * @param password the password
     * @param authType the auth type
     * @throws AuthSchemeNotFoundException if the auth type is not recognised
     */
    public final void configureProxyManual( final String host, final String port, final String username, final String password, final String authType ) throws AuthSchemeNotFoundException {
        this.configureProxyManual( host, port, username, password, authType, null, null );
    }

    /**
     * Gets the proxy host - THE JVM PROPERTY WILL OVERRIDE THE PLUGIN SETTING
     *
     * @param pluginproxyHost the host
     * @return the fr.http.proxyHost system property if set, the plugin setting if not, null otherwise
     */
    public String getProxyHost( final String pluginproxyHost ) {
        if ( ( System.getProperty( PROXY_HOST ) ) != null && !System.getProperty( PROXY_HOST ).isEmpty() ) {
            return System.getProperty( PROXY_HOST );
        } else if ( pluginproxyHost != null && !pluginproxyHost.isEmpty() ) {
            return pluginproxyHost;
        } else {
            return null;
        }
    }

    /**
     * Gets the proxy port - THE JVM PROPERTY WILL OVERRIDE THE PLUGIN SETTING
     *
     * @param pluginproxyPort the port to use
     * @return the fr.http.proxyPort system property if set, the plugin setting if not, 1080 otherwise
     */
    public Integer getProxyPort( final String pluginproxyPort ) {

        if ( ( System.getProperty( PROXY_PORT ) ) != null && !System.getProperty( PROXY_PORT ).isEmpty() ) {
            return Integer.valueOf( System.getProperty( PROXY_PORT ) );
        } else if ( pluginproxyPort != null && !pluginproxyPort.isEmpty() ) {
            return Integer.valueOf( pluginproxyPort );
        } else {
            return 1080;
        }
    }

    /**
     * Gets the proxy username - THE JVM PROPERTY WILL OVERRIDE THE PLUGIN SETTING
     *
     * @param pluginproxyUsername the username
     * @return the fr.http.proxyUser system property if set, the plugin setting if not, null otherwise
     */
    public String getProxyUsername( final String pluginproxyUsername ) {

        if ( ( System.getProperty( PROXY_USERNAME ) ) != null && !System.getProperty( PROXY_USERNAME ).isEmpty() ) {
            return System.getProperty( PROXY_USERNAME );
        } else if ( pluginproxyUsername != null && !pluginproxyUsername.isEmpty() ) {
            return pluginproxyUsername;
        } else {
            return null;
        }
    }

    /**
     * Gets the proxy password - THE JVM PROPERTY WILL OVERRIDE THE PLUGIN SETTING
     *
     * @param pluginproxyPassword the password
     * @return the fr.http.proxyPassword system property if set, the plugin setting if not, null otherwise
     */
    public String getProxyPassword( final String pluginproxyPassword ) {

        if ( ( System.getProperty( PROXY_PASSWORD ) ) != null && !System.getProperty( PROXY_PASSWORD ).isEmpty() ) {
            return System.getProperty( PROXY_PASSWORD );
        } else if ( pluginproxyPassword != null && !pluginproxyPassword.isEmpty() ) {
            return pluginproxyPassword;
        } else {
            return null;
        }
    }

    /**
     * Gets the proxy auth type - THE JVM PROPERTY WILL OVERRIDE THE PLUGIN SETTING
     *
     * @param pluginproxyAuthType the auth type
     * @return the fr.http.proxyAuthType system property if set, the plugin setting if not, 'Basic' otherwise
     */
    public String getProxyAuthType( final String pluginproxyAuthType ) {
        if ( ( System.getProperty( PROXY_AUTH_TYPE ) ) != null && !System.getProperty( PROXY_AUTH_TYPE ).isEmpty() ) {
            return System.getProperty( PROXY_AUTH_TYPE );
        } else if ( pluginproxyAuthType != null && !pluginproxyAuthType.isEmpty() ) {
            return pluginproxyAuthType;
        } else {
            return "Basic";
        }
    }

    /**
     * Gets the proxy workstation.
     *
     * @param pluginproxyWorkstation the workstation
     * @return the fr.http.proxyWorkstation system property if set, the plugin setting if not, null otherwise
     */
    public String getProxyWorkStation( final String pluginproxyWorkstation ) {
        if ( ( System.getProperty( PROXY_WORKSTATION ) ) != null && !System.getProperty( PROXY_WORKSTATION ).isEmpty() ) {
            return System.getProperty( PROXY_WORKSTATION );
        } else if ( pluginproxyWorkstation != null && !pluginproxyWorkstation.isEmpty() ) {
            return pluginproxyWorkstation;
        } else {
            return null;
        }
    }

    /**
     * Gets the proxy domain.
     *
     * @param pluginproxyDomain the domain
     * @return the fr.http.proxyDomain system property if set, the plugin setting if not, null otherwise
     */
    public String getProxyDomain( final String pluginproxyDomain ) {
        if ( ( System.getProperty( PROXY_DOMAIN ) ) != null && !System.getProperty( PROXY_DOMAIN ).isEmpty() ) {
            return System.getProperty( PROXY_DOMAIN );
        } else if ( pluginproxyDomain != null && !pluginproxyDomain.isEmpty() ) {
            return pluginproxyDomain;
        } else {
            return null;
        }
    }

    /**
     * Sets proxy information to be used by the HTTPClient.
     *
     * @param proxyHost the proxy host
     * @param proxyPort the proxy port
     */
    private void setProxy( String proxyHost, int proxyPort ) {
        if ( proxyHost != null && !proxyHost.isEmpty() ) {
            this.proxy = new HttpHost( proxyHost, proxyPort );
            this.clientBuilder.setProxy( this.proxy );
        }
    }

    /**
     * Initialised Proxy Auth classes (Credential providers and the such)
     *
     * @param proxyUsername    the username
     * @param proxyPassword    the password
     * @param pluginProxyAuthType the auth type
     * @param proxyWorkstation the workstation name
     * @param proxyDomain      the domain
     */
    private void setProxyAuthentication( String proxyUsername, String proxyPassword, String pluginProxyAuthType, String proxyWorkstation, String proxyDomain ) throws AuthSchemeNotFoundException {

        // For "None" or null no credentials are set, and any set by an earlier call stay in the
        // context.
        if ( pluginProxyAuthType == null || pluginProxyAuthType.equals( "None" ) ) {
            return;
        }

        // With an empty username or password nothing changes, and an unknown auth type goes
        // undetected.
        if ( proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty() ) {
            String auth = null;
            // Reset first so a thrown AuthSchemeNotFoundException leaves no credentials from an
            // earlier call.
            this.proxyCreds = null;

            if ( pluginProxyAuthType.equals( "Basic" ) ) {
                this.proxyCreds = new UsernamePasswordCredentials( proxyUsername, proxyPassword );
                auth = "Basic";
            } else if ( pluginProxyAuthType.equals( "Digest" ) ) {
                this.proxyCreds = new UsernamePasswordCredentials( proxyUsername, proxyPassword );
                auth = "Digest";
            } else if ( pluginProxyAuthType.equals( "NTLM" ) ) {
                this.proxyCreds = new NTCredentials( proxyUsername, proxyPassword, proxyWorkstation, proxyDomain );
                auth = "NTLM";
            } else {
                throw new AuthSchemeNotFoundException( "Auth Scheme not identified: Value should be 'Basic' or 'Digest'" );
            }

            // Provide the credentials
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The credentials apply only to this proxy's host and port and to the chosen scheme,
            // in any realm.
            credsProvider.setCredentials( new AuthScope( this.proxy, AuthScope.ANY_REALM, auth ), this.proxyCreds );

            this.context.setCredentialsProvider( credsProvider );
        }
    }

    /**
     * Adds an Authorization header built from the realm and nonce of the last WWW-Authenticate response header
     *
     * @param userName the username
     * @param password the password
     */
    public final void addAuthentication( String userName, String password ) {

        // Needs an earlier fetch that returned WWW-Authenticate. Without one, realm and nonce are
        // null and enter the hash as the text "null".
        String realm = getRealm();
        String nonce = getNonce();
        String path = getPath();

        addAuthentication( userName, password, path, nonce, realm );
    }

    /**
     * Adds an Authorization header with an MD5 digest response
     *
     * @param userName the username
     * @param password the password
     * @param urlPath  the url
     * @param nonce    the nonce
     * @param realm    the realm
     */
    public final void addAuthentication( String userName, String password, String urlPath, String nonce, String realm ) {
        // Digest response without qop: MD5(MD5(user:realm:password) ":" nonce ":"
        // MD5(method:uri)). It uses the current method, so call this after setMethod or
        // setPostParameter.
        String a1 = userName + ":" + realm + ":" + password;
        String a2 = this.method + ":" + urlPath;

        String ha1 = hash( a1 );
        String ha2 = hash( a2 );

        String kd = ha1 + ":" + nonce + ":" + ha2;

        final String quote = "\"";
        // no qop is sent
        this.requestHeaders.put( "Authorization", "Digest realm=\"" + realm + quote + ",username=\"" + userName + quote + ",uri=\"" + urlPath + quote + ",nonce=\"" + nonce + quote + ",response=\"" + hash( kd ) + quote + ",opaque=\"" + "OPAQUE" + quote );
    }

    public Exception getCaughtException() {
        return this.caughtException;
    }

    private static String hash( String string ) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance( "MD5" );
            // The string is encoded with the platform default charset, so non-ASCII credentials
            // hash according to the JVM's charset.
            md5.update( string.getBytes() );
            // MD5 gives 16 bytes, hence 32 hex digits, lowercased because HEXES is upper case.
            return getHex( md5.digest() ).toLowerCase();
        } catch ( NoSuchAlgorithmException e ) {

            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, which every Java platform is required to provide.
        return null;
    }

    private static final String HEXES = "0123456789ABCDEF";

    private static String getHex( byte[] raw ) {
        if ( raw == null ) {
            return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
            // Masking with 0xF0 before the shift drops the sign extension of negative bytes. Byte
            // 0xA7 (-89) gives 0xA0 >> 4 = 10 and 0x07 = 7, so "A7".
            hex.append( HEXES.charAt( ( b & 0xF0 ) >> 4 ) ).append( HEXES.charAt( ( b & 0x0F ) ) );
        }
        return hex.toString();
    }

    private List<String> getResponseAuthHeader() {
        return getResponseHeader( RESPONSE_AUTH_HEADER );
    }

    private List<String> getResponseProxyAuthHeader() {
        return getResponseHeader( PROXY_AUTHENTICATE );
    }

    private String getPath() {
        return getPath( this.url.toString() );
    }

    private static String getPath( String url ) {
        String temp = url.substring( url.indexOf( "//" ) + 2 );
        int slash = temp.indexOf( "/" );
        return slash < 0 ? "/" : temp.substring( slash );
    }

    private String getNonce() {
        List<String> header = getResponseAuthHeader();
        if ( header == null ) {
            return null;
        }

        return getNonce( header );
    }

    public String getProxyNonce() {
        List<String> header = getResponseProxyAuthHeader();
        if ( header == null ) {
            return null;
        }

        return getProxyNonce( header );
    }

    public String getProxyRealm() {
        List<String> header = getResponseProxyAuthHeader();
        if ( header == null ) {
            return null;
        }

        return getProxyRealm( header );
    }

    private static String getNonce( List<String> header ) {

        if ( header == null || header.isEmpty() ) {
            return "";
        }

        return getFromElements( header, "nonce" );
    }

    public static String getProxyNonce( List<String> header ) {
        if ( header == null || header.isEmpty() ) {
            return "";
        }

        // Reads the second stored element, so the list must hold at least two; a one-element list
        // throws IndexOutOfBoundsException. The pattern keeps everything after "nonce=", so
        // "nonce=abc123" gives "abc123".
        String source = header.get( 1 );

        return getFromHeader( source, "nonce=(.*)" );
    }

    public static String getProxyRealm( List<String> header ) {
        if ( header == null || header.isEmpty() ) {
            return "";
        }

        // The pattern uses find, so a scheme name ahead of the realm is skipped: "Digest
        // realm=corp" gives "corp". An empty list gives "".
        String source = header.get( 0 );

        return getFromHeader( source, "realm=(.*)" );
    }

    private String getRealm() {
        List<String> header = getResponseAuthHeader();
        if ( header == null ) {
            return null;
        }

        return getRealm( header );
    }

    private static String getRealm( List<String> header ) {

        if ( header == null || header.isEmpty() ) {
            // Returns null on an empty list, whereas getNonce returns "".
            return null;
        }

        return getFromElements( header, "realm" );
    }

    /**
     * parseResponseHeaders stores each element unquoted as name=value, the first one behind the
     * scheme ("Digest realm=r"), so the named value may stand in any element.
     */
    private static String getFromElements( List<String> header, String name ) {
        for ( String element : header ) {
            String value = getFromHeader( element, "^(?:\\S+ )?" + name + "=(.*)" );
            if ( value != null ) {
                return value;
            }
        }
        return null;
    }

    private static String getFromHeader( String header, String regex ) {
        Pattern pattern = Pattern.compile( regex );
        Matcher matcher = pattern.matcher( header );

        // find matches anywhere in the text; no match gives null.
        if ( matcher.find() ) {
            return matcher.group( 1 );
        }

        return null;
    }
}
