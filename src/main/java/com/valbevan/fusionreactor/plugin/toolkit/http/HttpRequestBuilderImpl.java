/*
 * Collects the settings of one outgoing HTTP request through chained setters, each of which stores
 * a value in a field and returns the same builder. build() then exposes those settings through an
 * IHttpRequest. That request object is an anonymous inner view that reads the builder's fields
 * each time one of its accessors is called, so setters called after build() still change what it
 * reports, and headers() hands out the builder's own map. Setters may be called in any order, and
 * when one setter is called more than once the last call wins. Instances have no locking and are
 * marked @NotThreadSafe.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.annotation.NotThreadSafe;

@NotThreadSafe
public class HttpRequestBuilderImpl implements IHttpRequestBuilder {

    /**
     * Read from the system property fr.http.proxyTimeout through Integer.getInteger, which falls
     * back to 30000 when the property is unset or not a valid integer. Because this is an instance
     * field, the property is read again for each new builder, and the value is used only to seed
     * timeout.
     */
    private final Integer TIMEOUT_DEFAULT = Integer.getInteger( "fr.http.proxyTimeout", 30000 );
    /**
     * A HashMap keyed by exact header name, so keys that differ only in case are stored
     * separately, and contentType() on the built request sees only the key spelled Content-Type.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final URL url;
    private Method method = Method.GET;
    /**
     * Holds the String, InputStream, File, byte[] or Map passed to whichever withEntity overload
     * ran last; it stays null when no overload was called.
     */
    private Object entity;
    private int timeout = TIMEOUT_DEFAULT;
    private boolean compressed;
    private boolean proxy = false;
    private String proxyHost = null;
    /**
     * -1 marks that no port was set; only the enableProxy overloads that take a host change
     * proxyHost and proxyPort.
     */
    private int proxyPort = -1;
    private Auth auth = Auth.NONE;
    private String user;
    private String password;
    private Auth proxyAuth = Auth.NONE;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyDomain;
    private String proxyWorkstation;
    private String encoding = "UTF-8";
    private boolean followRedirects;
    private boolean preAuth;

    public HttpRequestBuilderImpl(URL url){
        this.url = url;
    }

    @Override
    public IHttpRequestBuilder withHeader( final String key, final String value) {
        // Putting a key that is already present replaces its value.
        headers.put( key, value);
        return this;
    }

    public IHttpRequestBuilder withHeaders( final Map<String, String> headers ) {
        // Merges into the existing headers: entries from the given map overwrite ones with the
        // same key, and all other entries are kept.
        this.headers.putAll(headers);
        return this;
    }

    public IHttpRequestBuilder withEntity( final String entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity( final InputStream entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity( final File entity) {
        this.entity = entity;
        return this;
    }

    @Override
    public IHttpRequestBuilder withEntity( final byte[] entity ) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity( final Map<String, String> postParams ) {
        this.entity = postParams;
        return this;
    }

    @Override
    public IHttpRequestBuilder withMethod( final Method method ) {
        this.method = method;
        return this;
    }

    @Override
    public IHttpRequestBuilder withContentType( final String contentType ) {
        // Stored as an ordinary header, so a later withHeader or withHeaders entry with the key
        // Content-Type overrides it, and a later call here overrides those in turn.
        return withHeader( "Content-Type", contentType );
    }

    @Override
    public IHttpRequestBuilder withEncoding( final String encoding ) {
        this.encoding = encoding;
        return this;
    }

    @Override
    public IHttpRequestBuilder withCompression() {
        compressed = true;
        return this;
    }

    @Override
    public IHttpRequestBuilder withTimeout( final int timeout ) {
        this.timeout = timeout;
        return this;
    }

    public IHttpRequestBuilder followRedirects( final boolean followRedirects ) {
        this.followRedirects = followRedirects;
        return this;
    }

    /**
     * Sets the scheme and both credentials together, so a second call replaces all three.
     */
    public IHttpRequestBuilder enableAuth( final Auth auth, final String user, final String pass ) {
        this.auth = auth;
        this.user = user;
        this.password = pass;
        return this;
    }

    public IHttpRequestBuilder withPreAuth() {
        preAuth = true;
        return this;
    }

    @Override
    public IHttpRequestBuilder enableProxy() {
        proxy = true;
        return this;
    }

    /**
     * Leaves proxyAuth and the proxy credentials as they were, so credentials from an earlier
     * five- or seven-argument call stay in effect.
     */
    public IHttpRequestBuilder enableProxy( final String host, final int port ) {
        this.proxyHost = host;
        this.proxyPort = port;
        return enableProxy();
    }

    public IHttpRequestBuilder enableProxy( final String host, final int port, final Auth auth, final String username, final String password ) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyAuth = auth;
        this.proxyUsername = username;
        this.proxyPassword = password;
        return enableProxy();
    }

    public IHttpRequestBuilder enableProxy( final String host, final int port, final Auth auth, final String username, final String password, final String workstation, final String domain ) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyAuth = auth;
        this.proxyUsername = username;
        this.proxyPassword = password;
        this.proxyWorkstation = workstation;
        this.proxyDomain = domain;
        return enableProxy();
    }

    @Override
    public IHttpRequest build() {
        // Each accessor reads the builder's current field value, not a copy taken when build()
        // ran.
        return new IHttpRequest() {
            @Override
            public URL url() {
                return url;
            }

            @Override
            public Map<String, String> headers() {
                // Returns the builder's live map, so changes made through it and later withHeader
                // calls are seen by both the builder and the request.
                return headers;
            }

            @Override
            public Object entity() {
                return entity;
            }

            @Override
            public boolean compressed() {
                return compressed;
            }

            @Override
            public int timeout() {
                return timeout;
            }

            @Override
            public Method method() {
                return method;
            }

            @Override
            public boolean proxyEnabled() {
                return proxy;
            }

            @Override
            public String proxyHost() {
                return proxyHost;
            }

            @Override
            public int proxyPort() {
                return proxyPort;
            }

            @Override
            public Auth auth() {
                return auth;
            }

            @Override
            public String user() {
                return user;
            }

            @Override
            public String password() {
                return password;
            }

            @Override
            public Auth proxyAuth() {
                return proxyAuth;
            }

            @Override
            public String proxyUser() {
                return proxyUsername;
            }

            @Override
            public String proxyPassword() {
                return proxyPassword;
            }

            @Override
            public String proxyWorkstation() {
                return proxyWorkstation;
            }

            @Override
            public String proxyDomain() {
                return proxyDomain;
            }

            @Override
            public String encoding() {
                return encoding;
            }

            @Override
            public String contentType() {
                // Exact-case lookup in headers; returns null when no Content-Type header was set.
                return headers.get( "Content-Type" );
            }

            @Override
            public boolean followRedirects() {
                return followRedirects;
            }

            @Override
            public boolean preAuth() {
                return preAuth;
            }
        };
    }
}
