package com.volcengine.auth;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.volcengine.ApiException;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** A form request to the STS endpoint, and the proxy settings it goes through. */
final class StsFormRequest {
    private StsFormRequest() {
    }

    /** An HTTP proxy to the host and port of an http or https proxy URL. */
    static Proxy parseProxy(String proxy) throws ApiException {
        HttpUrl url = proxy == null ? null : HttpUrl.parse(proxy.trim());
        if (url == null) {
            throw new ApiException("invalid STS proxy URL '" + proxy + "': expected http(s)://[user:password@]host[:port]");
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.host(), url.port()));
    }

    /** The Basic Proxy-Authorization value of the URL's user and password, or null without a user. */
    static String proxyAuthorizationHeader(String proxy) {
        HttpUrl url = proxy == null ? null : HttpUrl.parse(proxy.trim());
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
                return null;
            }

            @Override
            public Request authenticateProxy(Proxy ignored, Response response) {
                return response.request().newBuilder().header("Proxy-Authorization", header).build();
            }
        };
    }
}
