/*
 * Sends one form-encoded POST to an STS endpoint and hands the raw answer to StsResponse for
 * parsing. post builds an OkHttp client with fixed ten-second timeouts, then optionally adds
 * custom TLS trust and an HTTP proxy from StsHttpConfig before sending. The proxy helpers turn a
 * proxy URL into a Proxy, a Basic Proxy-Authorization value and an Authenticator.
 */
package com.volcengine.auth;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.volcengine.ApiException;
import com.volcengine.ResponseDetails;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** A form request to the STS endpoint, and the proxy settings it goes through. */
final class StsFormRequest {
    static final String VERSION = "2018-01-01";
    /**
     * Used for the connect, read and write timeouts alike.
     */
    private static final long TIMEOUT_SECONDS = 10L;

    private StsFormRequest() {
    }

    /**
     * Posts the form to {@code <endpoint>/?Action=<action>&Version=2018-01-01} and buffers the
     * answer whatever its status; the caller parses it. Only a failure before any response is
     * thrown here.
     */
    static StsResponse post(String endpoint, StsHttpConfig config, String action, Map<String, String> form)
            throws ApiException {
        // HttpUrl.parse returns null rather than throwing when the text is not an http or https
        // URL, so that case becomes an ApiException here.
        HttpUrl url = HttpUrl.parse(endpoint + "/?Action=" + action + "&Version=" + VERSION);
        if (url == null) {
            throw new ApiException("invalid STS endpoint '" + endpoint + "'");
        }
        // The timeouts are set first, since StsProxySupport.configure captures them.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // When config is null or reports itself empty, the client keeps its default TLS and
        // connects directly.
        if (config != null && !config.isEmpty()) {
            configureTls(client, config);
            if (config.getProxyUrl() != null && !config.getProxyUrl().isEmpty()) {
                StsProxySupport.configure(client, config.getProxyUrl(), endpoint);
                client.interceptors().add(StsProxySupport.PROXY_AUTH_RESPONSE);
            }
        }
        FormEncodingBuilder body = new FormEncodingBuilder();
        // Fields go in the map's iteration order, so a LinkedHashMap from the caller fixes the
        // body's order.
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        try {
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            // The body stream and its declared length go to StsResponse.read; OkHttp reports -1 as
            // the length when the server gave none.
            return StsResponse.read(responseBody.byteStream(), ResponseDetails.capture(response, null, false, false),
                    false, responseBody.contentLength());
        } catch (IOException e) {
            // Status 0 and null response fields mark that no response arrived.
            throw new ApiException(action + " request to STS endpoint " + endpoint + " failed: " + e.getMessage(),
                    e, 0, null, null, null);
        }
    }

    /** Trusts any certificate and host in insecure mode, else exactly the CA file's certificates. */
    private static void configureTls(OkHttpClient client, StsHttpConfig config) throws ApiException {
        TrustManager[] trust;
        // Insecure mode takes precedence: a CA file set alongside it is not loaded.
        if (config.isInsecureSkipVerify()) {
            trust = new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            // Host names are accepted unchecked as well, since OkHttp verifies them separately
            // from the trust managers.
            client.setHostnameVerifier((host, session) -> true);
        } else if (config.getCaFile() != null && !config.getCaFile().isEmpty()) {
            trust = caTrust(config.getCaFile());
        } else {
            // With neither option the client keeps the platform's default socket factory and
            // trust.
            return;
        }
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are supplied; key managers and the random source are left to
            // their defaults.
            context.init(null, trust, null);
            client.setSslSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new ApiException("cannot set up TLS for STS: " + e.getMessage(), e, 0, null, null, null);
        }
    }

    private static TrustManager[] caTrust(String caFile) throws ApiException {
        try (InputStream input = new FileInputStream(caFile)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; without it setCertificateEntry would
            // throw.
            store.load(null, null);
            int count = 0;
            // A file with several certificates adds each one, under ca-0, ca-1 and so on.
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) {
                store.setCertificateEntry("ca-" + count++, certificate);
            }
            // Zero certificates would give a store that trusts nothing, so this fails early with
            // its own message.
            if (count == 0) {
                throw new ApiException("STS CA file " + caFile + " holds no certificate");
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(store);
            return factory.getTrustManagers();
        } catch (IOException | GeneralSecurityException e) {
            // The count check's ApiException is thrown inside the try but is neither IOException
            // nor GeneralSecurityException, so it passes through unwrapped.
            throw new ApiException("cannot load STS CA file " + caFile + ": " + e.getMessage(), e, 0, null, null, null);
        }
    }

    /** An HTTP proxy to the host and port of an http or https proxy URL. */
    static Proxy parseProxy(String proxy) throws ApiException {
        // Surrounding spaces are trimmed; null and unparsable text give the same error.
        HttpUrl url = proxy == null ? null : HttpUrl.parse(proxy.trim());
        if (url == null) {
            throw new ApiException("invalid STS proxy URL '" + proxy + "': expected http(s)://[user:password@]host[:port]");
        }
        // HttpUrl supplies the scheme's default port when the URL gives none, 80 for http and 443
        // for https; user and password are not used here.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.host(), url.port()));
    }

    /** The Basic Proxy-Authorization value of the URL's user and password, or null without a user. */
    static String proxyAuthorizationHeader(String proxy) {
        HttpUrl url = proxy == null ? null : HttpUrl.parse(proxy.trim());
        // An empty user means no header, even when a password is present.
        if (url == null || url.username().isEmpty()) {
            return null;
        }
        return Credentials.basic(url.username(), url.password());
    }

    /** Answers a proxy's 407 challenge with the URL's credentials; origin challenges get none. */
    static Authenticator proxyAuthenticator(String proxy) {
        String header = proxyAuthorizationHeader(proxy);
        return new Authenticator() {
            @Override
            public Request authenticate(Proxy ignored, Response response) {
                // Returning null tells OkHttp not to retry, so an origin's 401 reaches the caller
                // as is.
                return null;
            }

            @Override
            public Request authenticateProxy(Proxy ignored, Response response) {
                // The header value is computed once when the authenticator is built and reused for
                // each proxy challenge.
                return response.request().newBuilder().header("Proxy-Authorization", header).build();
            }
        };
    }
}
