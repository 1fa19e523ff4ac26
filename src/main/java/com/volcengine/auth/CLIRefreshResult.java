package com.volcengine.auth;

/** The credential returned by a CLI refresh, plus whether this call performed a refresh and
 * whether it was persisted. */
public class CLIRefreshResult {
    private final CredentialValue value;
    private final boolean refreshed;
    private final boolean persisted;
    private final Exception persistError;

    /**
     * Package-private, so results are only built inside this package. The flags are stored as
     * given; nothing here ties persisted to a null persistError.
     */
    CLIRefreshResult(CredentialValue value, boolean refreshed, boolean persisted, Exception persistError) {
        this.value = value;
        this.refreshed = refreshed;
        this.persisted = persisted;
        this.persistError = persistError;
    }

    /** Returns the credential value. */
    public CredentialValue getValue() {
        return value;
    }

    /** Whether this call itself performed the refresh. */
    public boolean isRefreshed() {
        return refreshed;
    }

    /** Whether the refreshed credential was written back. */
    public boolean isPersisted() {
        return persisted;
    }

    /** The save error when the write-back failed; null otherwise. */
    public Exception getPersistError() {
        return persistError;
    }
}
