/*
 * Builds SSH connections that run inside TLS. openTls dials host:port, wraps the socket in TLS
 * with an SNI server name and a trust manager that accepts any chain, and finishes the handshake.
 * openConnection then sends the payload inside TLS and reads its answer. openTls is also used by
 * SSLTunnelProxy2 and TlsInjector. A failure at any step closes the plain socket and reaches the
 * caller as an IOException.
 */
package galtedex.app.dev.pro.core.sshThread;

import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** SSH over TLS to host:port (server name host), after the payload and its answer. */
public class SSLTunnelProxy implements ProxyData {

    private final String host;
    private final int port;
    private final String payload;

    public SSLTunnelProxy(String host, int port, String payload) {
        this.host = host;
        this.port = port;
        this.payload = payload;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // Dials the configured host and this.port, and uses that host as the server name too. The
        // library's hostname and port only fill the payload.
        Socket socket = openTls(host, this.port, host, connectTimeout);
        // With readAnswer true, the reply header is consumed. An echoing server returns the
        // payload itself, and the payload's own blank line ends that read.
        HttpProxyCustom.inject(socket, payload, hostname, port, true);
        return socket;
    }

    /** TLS with the given server name; certificates are not checked, the far end is the user's own server. */
    public static SSLSocket openTls(String host, int port, String serverName, int connectTimeout) throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), connectTimeout);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // All three checks are empty, so any certificate chain is accepted, including a
            // self-signed one.
            context.init(null, new TrustManager[]{new X509TrustManager() {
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
            }}, null);
            // autoClose is true, so closing the TLS socket also closes plain.
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, serverName, port, true);
            SSLParameters parameters = socket.getSSLParameters();
            // Setting the name explicitly makes the SNI carry serverName, which may differ from
            // the dialed host. SNIHostName throws IllegalArgumentException for an empty or
            // malformed name, which the catch below turns into an IOException.
            parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
            socket.setSSLParameters(parameters);
            // Handshaking here makes TLS errors come out of this method, inside the catch, rather
            // than at SSH's first read.
            socket.startHandshake();
            return socket;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // The plain socket is closed on every failure; once the handshake has succeeded, it
            // belongs to the returned SSLSocket.
            plain.close();
            // Security and argument errors are wrapped, so callers only ever catch IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
