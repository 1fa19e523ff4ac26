package com.volcengine.auth;

import com.volcengine.ApiException;

/** Credentials of a CLI console login, kept in a token cache file. */
public class ConsoleLoginRefreshProvider {
    /** The cache file name of a login session: the hex SHA-256 of the session, plus ".json". */
    static String loginCacheFileName(String loginSession) throws ApiException {
        if (CLIConfigCredentialProvider.isBlank(loginSession)) {
            throw new ApiException("console login cache needs a non-blank login session");
        }
        return CLIConfigCredentialProvider.sha256Hex(loginSession) + ".json";
    }
}
