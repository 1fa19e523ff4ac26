/*
 * Common contract of every credential source: retrieve, check expiry, refresh.
 */
package com.volcengine.auth;

import com.volcengine.ApiException;

/** A source of credentials. */
public interface Provider {
    CredentialValue retrieve() throws ApiException;

    boolean isExpired();

    void refresh() throws ApiException;
}
