/*
 * Serves one client of the local inject proxy. wrap reads the client's CONNECT header, opens the
 * upstream to the requested host:port through open, and only then tells the client the tunnel is
 * up. The plain open sends the configured payload and reads its answer; TlsInjector and
 * SslInjector override open to add TLS. The caller gets the upstream socket and relays bytes
 * between it and the client.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import galtedex.app.dev.pro.MainApplication;
import galtedex.app.dev.pro.core.sshThread.HttpProxyCustom;

/** The local inject proxy's side of one client: reads its CONNECT, opens the upstream and sends the payload. */
public class PlainInjector {

    /**
     * Milliseconds for the TCP connect only; the subclasses use it too.
     */
    static final int CONNECT_TIMEOUT = 20000;
    private final Socket client;

    public PlainInjector(Socket client) {
        this.client = client;
    }

    /** Returns the upstream socket, once the client has been answered; throws on failure. */
    public Socket wrap() throws IOException {
        String request = HttpProxyCustom.readHeader(client.getInputStream());
        // Takes the second whitespace-separated token: "CONNECT example.com:443 HTTP/1.1" gives
        // "example.com:443". A request with only one token throws ArrayIndexOutOfBoundsException.
        String target = request.split("\\s+")[1];
        // The last colon splits host from port, so "example.com:443" gives host "example.com" and
        // port 443. With no colon, substring(0, -1) throws, and a non-numeric port throws
        // NumberFormatException.
        int colon = target.lastIndexOf(':');
        String host = target.substring(0, colon);
        int port = Integer.parseInt(target.substring(colon + 1));
        Socket upstream = open(host, port);
        // The 200 goes out only after open has succeeded, so a failed upstream leaves the client
        // with no reply. inject has already consumed the upstream's answer to the payload.
        client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return upstream;
    }

    protected Socket open(String host, int port) throws IOException {
        Socket upstream = new Socket();
        upstream.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        // The payload's placeholders are filled with the host and port the client asked for.
        HttpProxyCustom.inject(upstream, MainApplication.getConfig().getPayload(), host, port, true);
        return upstream;
    }
}
