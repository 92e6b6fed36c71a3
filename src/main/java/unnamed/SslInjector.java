/*
 * Handles a local inject proxy client whose upstream is TLS, from TlsInjector.open. It then sends
 * the configured payload inside that TLS and reads the answer before the client gets its 200.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

import galtedex.app.dev.pro.MainApplication;
import galtedex.app.dev.pro.core.sshThread.HttpProxyCustom;

/** As TlsInjector, then the payload inside the TLS. */
public class SslInjector extends TlsInjector {

    public SslInjector(Socket client) {
        super(client);
    }

    @Override
    protected Socket open(String host, int port) throws IOException {
        Socket upstream = super.open(host, port);
        // The placeholders are filled with the client's requested host and port; if sending fails,
        // inject closes the TLS socket.
        HttpProxyCustom.inject(upstream, MainApplication.getConfig().getPayload(), host, port, true);
        return upstream;
    }
}
