/*
 * Builds credentials from three environment variables through an injected lookup function. create
 * binds it to System.getenv, while the package-private constructor accepts any lookup, such as a
 * map's get.
 */
package com.volcengine.auth;

import com.volcengine.ApiException;

import java.util.function.Function;

/**
 * The default credential chain: keys read from the environment each time they are retrieved.
 * Never expires and refresh does nothing.
 */
public class DefaultCredentialProvider implements Provider {
    static final String ACCESS_KEY_ENV = "VOLCENGINE_ACCESS_KEY";
    static final String SECRET_KEY_ENV = "VOLCENGINE_SECRET_KEY";
    static final String SESSION_TOKEN_ENV = "VOLCENGINE_SESSION_TOKEN";

    private final Function<String, String> getenv;

    DefaultCredentialProvider(Function<String, String> getenv) {
        this.getenv = getenv;
    }

    public static DefaultCredentialProvider create() {
        return new DefaultCredentialProvider(System::getenv);
    }

    @Override
    public CredentialValue retrieve() throws ApiException {
        String accessKey = getenv.apply(ACCESS_KEY_ENV);
        String secretKey = getenv.apply(SECRET_KEY_ENV);
        // An empty value counts as unset for both keys; the session token is never checked and may
        // come back null or empty.
        if (accessKey == null || accessKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            throw new ApiException("default credential chain: no credentials found; set " + ACCESS_KEY_ENV
                    + " and " + SECRET_KEY_ENV + " (and optionally " + SESSION_TOKEN_ENV + ")");
        }
        return new CredentialValue(accessKey, secretKey, getenv.apply(SESSION_TOKEN_ENV), "DefaultCredentialProvider");
    }

    @Override
    public boolean isExpired() {
        // Nothing is cached, so there is no expiry to track.
        return false;
    }

    @Override
    public void refresh() {
    }
}
