/*
 * Serves one fixed key pair and session token, built once into a credential value that every
 * retrieve call returns unchanged.
 */
package com.volcengine.auth;

public class StaticCredentialProvider implements Provider {
    private CredentialValue credentials;

    public StaticCredentialProvider(String accessKeyId, String secretAccessKey, String sessionToken) {
        this.credentials = new CredentialValue(accessKeyId, secretAccessKey, sessionToken, "StaticCredentialProvider");
    }

    @Override
    public CredentialValue retrieve() {
        return credentials;
    }

    @Override
    public boolean isExpired() {
        // Never reports expiry, so callers have no reason to call refresh, which does nothing.
        return false;
    }

    @Override
    public void refresh() {
    }
}
