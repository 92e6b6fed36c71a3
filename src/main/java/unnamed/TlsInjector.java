/*
 * Local inject proxy client handler whose upstream is opened with TLS by openTls and carries no
 * payload.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

import galtedex.app.dev.pro.MainApplication;
import galtedex.app.dev.pro.core.sshThread.SSLTunnelProxy;

/** As PlainInjector, but the upstream is TLS (server name from the config, else the host) and no payload is sent. */
public class TlsInjector extends PlainInjector {

    public TlsInjector(Socket client) {
        super(client);
    }

    @Override
    protected Socket open(String host, int port) throws IOException {
        // Read on every connection, so a changed tls_config applies to the next client.
        String serverName = MainApplication.getConfig().getTlsConfig();
        // An empty tls_config falls back to the dialed host as the SNI; for example, host
        // "example.com" sends SNI "example.com".
        return SSLTunnelProxy.openTls(host, port, serverName.isEmpty() ? host : serverName, CONNECT_TIMEOUT);
    }
}
