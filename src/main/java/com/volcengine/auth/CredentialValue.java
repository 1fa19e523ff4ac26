/*
 * Immutable holder for one access key ID, secret, optional session token and the name of the
 * provider that produced them, passed from providers to callers.
 */
package com.volcengine.auth;

/** A set of credentials and the name of the provider that gave them. */
public class CredentialValue {
    private final String accessKeyId;
    private final String secretAccessKey;
    /**
     * May be null; DefaultCredentialProvider passes the environment lookup's result unchecked.
     */
    private final String sessionToken;
    private final String providerName;

    public CredentialValue(String accessKeyId, String secretAccessKey, String sessionToken, String providerName) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.providerName = providerName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getProviderName() {
        return providerName;
    }
}
