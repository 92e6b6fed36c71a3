/*
 * Connects SSH through an HTTP proxy that first receives a user payload template. openConnection
 * dials the proxy, and inject expands the template with the SSH target and writes it; unless the
 * proxy is direct, inject also reads the proxy's reply header before SSH starts. expandPayload and
 * readHeader are shared with SSLTunnelProxy and the local injectors, which call inject on their
 * own sockets. On any failure during injection, inject closes the socket before passing the
 * exception on.
 */
package galtedex.app.dev.pro.core.sshThread;

import android.content.Context;

import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** SSH through a proxy that gets the payload first; direct: the proxy's answer is not awaited. */
public class HttpProxyCustom implements ProxyData {

    private final String proxyHost;
    private final int proxyPort;
    private final String payload;
    private final boolean direct;

    /** user and password are not used: every caller passes null. */
    public HttpProxyCustom(String proxyHost, int proxyPort, String user, String password, String payload, boolean direct, Context context) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.payload = payload;
        this.direct = direct;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
        // hostname and port are the SSH target the library asks for, not the proxy; here they only
        // fill the payload's placeholders.
        inject(socket, payload, hostname, port, !direct);
        return socket;
    }

    /** The payload with [host_port], [host] and [port] of the SSH target, and [crlf] as CR LF. */
    public static String expandPayload(String payload, String host, int port) {
        // Example: "GET / HTTP/1.1[crlf]Host: [host_port][crlf][crlf]" with ssh.example and 22
        // becomes "GET / HTTP/1.1\r\nHost: ssh.example:22\r\n\r\n". An empty host gives ":22" for
        // [host_port].
        return payload.replace("[host_port]", host + ":" + port)
                .replace("[host]", host)
                .replace("[port]", String.valueOf(port))
                .replace("[crlf]", "\r\n");
    }

    /** Sends the expanded payload, when there is one, and reads the answer up to its blank line; on failure closes the socket. */
    public static void inject(Socket socket, String payload, String host, int port, boolean readAnswer) throws IOException {
        // A null or empty payload sends nothing and leaves the socket as it is, so the SSH
        // handshake goes straight through.
        if (payload == null || payload.isEmpty()) return;
        try {
            OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each char as one byte; characters outside that set become '?'.
            out.write(expandPayload(payload, host, port).getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The reply is read to its blank line and discarded without looking at its status
            // line. Anything after the blank line stays in the stream for SSH.
            if (readAnswer) readHeader(socket.getInputStream());
        } catch (IOException e) {
            // Because the socket is closed here, callers need not close it when inject throws.
            socket.close();
            throw e;
        }
    }

    /** An HTTP header up to its blank line, read byte by byte so that nothing behind it is taken. */
    public static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        // Either bare LF or CR LF line endings end the header.
        while (!header.toString().endsWith("\n\n") && !header.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            // End of stream before the blank line counts as a failed connection.
            if (c < 0) throw new IOException("connection closed in the HTTP header");
            // Each byte becomes one char, matching the ISO-8859-1 used for writing.
            header.append((char) c);
        }
        return header.toString();
    }
}
