/*
 * Sends STS traffic through a configured proxy, building its own HTTPS CONNECT tunnel rather than
 * relying on the client's proxy handling. configure sets the parsed proxy and, when the proxy
 * string carries credentials, a proxy authenticator. For an HTTPS endpoint it then makes the
 * client connect "directly", pins DNS to the endpoint host, turns off redirects and installs a
 * socket factory whose TunnelSocket opens the tunnel inside connect. A failed proxy login surfaces
 * as AuthenticationException, which PROXY_AUTH_RESPONSE turns into a synthetic 407 response.
 */
package com.volcengine.auth;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.Http1xStream;
import com.volcengine.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

final class StsProxySupport {
    private StsProxySupport() {
    }

    /**
     * Thrown by TunnelSocket.connect when the proxy answers 407 and no authenticator, no retry
     * request, or no second attempt is left.
     */
    static final class AuthenticationException extends IOException {
        AuthenticationException() {
            super("STS proxy authentication failed");
        }
    }

    /**
     * Catches only AuthenticationException and answers with a 407 response that has an empty body
     * and the exception text as its message, so callers see a proxy-auth status rather than an I/O
     * failure; other exceptions pass through.
     */
    static final Interceptor PROXY_AUTH_RESPONSE = chain -> {
        try {
            return chain.proceed(chain.request());
        } catch (AuthenticationException exception) {
            return new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(407)
                .message(exception.getMessage()).body(ResponseBody.create(null, "")).build();
        }
    };

    /**
     * Non-HTTPS or unparsable endpoints keep the plain proxy and authenticator set here; only
     * HTTPS endpoints get the tunnel setup below.
     */
    static void configure(OkHttpClient client, String proxy, String endpoint) throws ApiException {
        Proxy parsed = StsFormRequest.parseProxy(proxy);
        // Credentials count as present when StsFormRequest yields a Proxy-Authorization header
        // value; the same authenticator is passed to every TunnelSocket and used for its 407
        // retry.
        boolean hasCredentials = StsFormRequest.proxyAuthorizationHeader(proxy) != null;
        Authenticator authenticator = hasCredentials ? StsFormRequest.proxyAuthenticator(proxy) : null;
        client.setProxy(parsed);
        if (hasCredentials) {
            client.setAuthenticator(authenticator);
        }
        HttpUrl target = HttpUrl.parse(endpoint);
        if (target == null || !target.isHttps()) {
            return;
        }
        // HTTPS endpoints are reached through a manually established CONNECT tunnel: the client
        // connects "directly" to a placeholder address and the socket factory opens the tunnel.
        SocketFactory sockets = client.getSocketFactory() == null
            ? SocketFactory.getDefault() : client.getSocketFactory();
        // Timeouts are read once here, so later changes to the client's timeouts do not reach the
        // CONNECT handshake of tunnels built by this factory.
        int readTimeout = client.getReadTimeout();
        int writeTimeout = client.getWriteTimeout();
        // Replaces the proxy set above; the tunnel socket now does the proxy hop itself, so the
        // client must not add a second one.
        client.setProxy(Proxy.NO_PROXY);
        client.setDns(hostname -> {
            // Only the endpoint host may be resolved; any other hostname fails fast, since the
            // tunnel always goes to target.
            if (!hostname.equals(target.host())) {
                throw new UnknownHostException("STS proxy redirect target changed");
            }
            // The loopback address only satisfies the client's lookup; TunnelSocket.connect
            // ignores the address it is given and dials the proxy.
            return Collections.singletonList(InetAddress.getByAddress(hostname, new byte[] {127, 0, 0, 1}));
        });
        // Redirects are off because DNS resolves only the endpoint host, so a hop to another host
        // would fail inside the lookup.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);
        client.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket() {
                // Only unconnected sockets are produced; the client connects them later, which is
                // where the tunnel is opened.
                return new TunnelSocket(sockets, parsed, authenticator, target, readTimeout, writeTimeout);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                throw new IOException("Connected socket creation is unsupported");
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
                throw new IOException("Connected socket creation is unsupported");
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                throw new IOException("Connected socket creation is unsupported");
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localHost, int localPort)
                throws IOException {
                throw new IOException("Connected socket creation is unsupported");
            }
        });
    }

    /**
     * Stands in for the socket the client believes it holds: connect builds the tunnel on a real
     * socket held in delegate, and stream, address and option calls are forwarded to it.
     */
    private static final class TunnelSocket extends Socket {
        private final SocketFactory sockets;
        private final Proxy proxy;
        private final Authenticator authenticator;
        private final HttpUrl target;
        private final int writeTimeout;
        private int readTimeout;
        /**
         * Volatile so that close on another thread sees the socket being set up by connect, and
         * connect sees a close that has already happened.
         */
        private volatile Socket delegate;
        private volatile boolean closed;

        TunnelSocket(SocketFactory sockets, Proxy proxy, Authenticator authenticator,
            HttpUrl target, int readTimeout, int writeTimeout) {
            this.sockets = sockets;
            this.proxy = proxy;
            this.authenticator = authenticator;
            this.target = target;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
        }

        @Override
        public void connect(SocketAddress ignored, int timeoutMillis) throws IOException {
            // IPv6 literals are bracketed: host "::1" with port 443 gives "[::1]:443", used both
            // in the Host header and in the CONNECT request line.
            String authority = (target.host().contains(":") ? "[" + target.host() + "]" : target.host())
                + ":" + target.port();
            Request request = new Request.Builder().url(target).header("Host", authority)
                .method("CONNECT", null).build();
            // At most one retry, after the proxy answers 407 and the authenticator supplies credentials.
            for (int attempt = 0; attempt < 2; attempt++) {
                Socket socket = sockets.createSocket();
                // delegate is set before closed is checked, so a close racing with this step
                // either closes the new socket itself or is seen here.
                delegate = socket;
                if (closed) {
                    socket.close();
                    throw new IOException("Socket closed");
                }
                boolean established = false;
                try {
                    socket.setSoTimeout(readTimeout);
                    try {
                        socket.connect(proxy.address(), timeoutMillis);
                    } catch (ConnectException exception) {
                        InetSocketAddress address = (InetSocketAddress) proxy.address();
                        String host = address.getHostString();
                        SocketException wrapped = new SocketException("Failed to connect to STS proxy at "
                            + (host.contains(":") ? "[" + host + "]" : host)
                            + ":" + address.getPort() + ": " + exception.getMessage());
                        wrapped.initCause(exception);
                        throw wrapped;
                    }
                    BufferedSource source = Okio.buffer(Okio.source(socket));
                    BufferedSink sink = Okio.buffer(Okio.sink(socket));
                    source.timeout().timeout(readTimeout, TimeUnit.MILLISECONDS);
                    sink.timeout().timeout(writeTimeout, TimeUnit.MILLISECONDS);
                    // Reuses the client's HTTP/1.1 codec only to write the CONNECT request and
                    // read its status and headers on the raw socket.
                    Http1xStream stream = new Http1xStream(null, source, sink);
                    stream.writeRequest(request.headers(), "CONNECT " + authority + " HTTP/1.1");
                    stream.finishRequest();
                    Response response = stream.readResponse().request(request).build();
                    if (response.code() == 200) {
                        // Later reads go straight to delegate's stream and skip this buffer, so
                        // any bytes read past the CONNECT response would be lost.
                        if (source.buffer().size() != 0) {
                            throw new IOException("Unexpected bytes after CONNECT");
                        }
                        established = true;
                        return;
                    }
                    // Any status other than 200 or 407 ends the attempt with that code in the
                    // message.
                    if (response.code() != 407) {
                        throw new IOException("STS proxy CONNECT failed with status " + response.code());
                    }
                    Request next = authenticator == null ? null : authenticator.authenticateProxy(proxy, response);
                    // A second 407, even after the authenticator supplied credentials, ends with
                    // AuthenticationException; each retry opens a fresh proxy connection.
                    if (next == null || attempt != 0) {
                        throw new AuthenticationException();
                    }
                    request = next;
                } finally {
                    // On every failure path the proxy socket is closed, so a 407 round never
                    // leaves a connection open.
                    if (!established) {
                        Util.closeQuietly(socket);
                    }
                }
            }
            throw new AuthenticationException();
        }

        @Override
        public void connect(SocketAddress endpoint) throws IOException {
            connect(endpoint, 0);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        @Override
        public synchronized void close() throws IOException {
            closed = true;
            if (delegate != null) {
                delegate.close();
            }
            super.close();
        }

        @Override public boolean isConnected() { return delegate != null && delegate.isConnected(); }
        @Override public boolean isClosed() { return closed || delegate != null && delegate.isClosed(); }
        @Override public boolean isInputShutdown() { return delegate != null && delegate.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return delegate != null && delegate.isOutputShutdown(); }
        @Override public void shutdownInput() throws IOException { delegate.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { delegate.shutdownOutput(); }
        @Override public void setSoTimeout(int timeout) throws SocketException {
            // The stored value also becomes the read timeout of sockets created by a later
            // connect.
            readTimeout = timeout; if (delegate != null) delegate.setSoTimeout(timeout);
        }
        @Override public int getSoTimeout() throws SocketException { return readTimeout; }
        @Override public void setTcpNoDelay(boolean on) throws SocketException {
            if (delegate != null) delegate.setTcpNoDelay(on);
        }
        @Override public boolean getTcpNoDelay() throws SocketException { return delegate.getTcpNoDelay(); }
        @Override public InetAddress getInetAddress() { return delegate.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return delegate.getLocalAddress(); }
        @Override public int getPort() { return delegate.getPort(); }
        @Override public int getLocalPort() { return delegate.getLocalPort(); }
        @Override public SocketAddress getRemoteSocketAddress() { return delegate.getRemoteSocketAddress(); }
        @Override public SocketAddress getLocalSocketAddress() { return delegate.getLocalSocketAddress(); }
    }
}
