/*
 * Variant of SSLTunnelProxy for SSH over TLS with no payload. It dials host:port and presents
 * tlsConfig as the SNI server name, so the name sent can differ from the address dialed.
 */
package galtedex.app.dev.pro.core.sshThread;

import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.Socket;

/** SSH over TLS to host:port with the server name tlsConfig, and no payload. */
public class SSLTunnelProxy2 implements ProxyData {

    private final String host;
    private final int port;
    private final String tlsConfig;

    public SSLTunnelProxy2(String host, int port, String tlsConfig) {
        this.host = host;
        this.port = port;
        this.tlsConfig = tlsConfig;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // The library's hostname and port are not used; without a payload, SSH starts right after
        // the TLS handshake.
        return SSLTunnelProxy.openTls(host, this.port, tlsConfig, connectTimeout);
    }
}
