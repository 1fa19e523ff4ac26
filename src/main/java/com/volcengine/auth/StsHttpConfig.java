package com.volcengine.auth;

/** HTTP-client configuration for the STS endpoint. */
public class StsHttpConfig {
    private String proxyUrl;
    private String caFile;
    private boolean insecureSkipVerify;

    /**
     * All options start unset, so a config built here reports isEmpty() as true until a setter is
     * called.
     */
    public StsHttpConfig() {
    }

    public StsHttpConfig(String proxyUrl, String caFile, boolean insecureSkipVerify) {
        this.proxyUrl = proxyUrl;
        this.caFile = caFile;
        this.insecureSkipVerify = insecureSkipVerify;
    }

    /** An HTTP(S) proxy URL, or null for no proxy. */
    public String getProxyUrl() {
        return proxyUrl;
    }

    /**
     * Setters return this so calls can be chained.
     */
    public StsHttpConfig setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
        return this;
    }

    /** The path to a PEM CA file, or null for the default trust store. */
    public String getCaFile() {
        return caFile;
    }

    public StsHttpConfig setCaFile(String caFile) {
        this.caFile = caFile;
        return this;
    }

    /** True to disable TLS certificate verification. Prefer {@link #getCaFile()} instead. */
    public boolean isInsecureSkipVerify() {
        return insecureSkipVerify;
    }

    public StsHttpConfig setInsecureSkipVerify(boolean insecureSkipVerify) {
        this.insecureSkipVerify = insecureSkipVerify;
        return this;
    }

    /** True if no option is set. */
    public boolean isEmpty() {
        // Empty strings count as unset: proxyUrl "", caFile null and insecureSkipVerify false give
        // true.
        return isNullOrEmpty(proxyUrl) && isNullOrEmpty(caFile) && !insecureSkipVerify;
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
