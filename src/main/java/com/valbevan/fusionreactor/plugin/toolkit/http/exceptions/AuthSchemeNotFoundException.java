package com.valbevan.fusionreactor.plugin.toolkit.http.exceptions;

/**
 * Thrown when a proxy auth type is not one HTTPFetcher knows.
 */
public class AuthSchemeNotFoundException extends Exception {

    public AuthSchemeNotFoundException( String message ) {
        super( message );
    }
}
