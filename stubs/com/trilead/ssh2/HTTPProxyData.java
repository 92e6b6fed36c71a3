/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Reaches the SSH server through an HTTP proxy's CONNECT; an empty proxy host is this machine. */
public class HTTPProxyData implements ProxyData {

    public final String proxyHost;
    public final int proxyPort;

    public HTTPProxyData(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getByName(proxyHost), proxyPort), connectTimeout);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT " + hostname + ":" + port + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            while (!readLine(in).isEmpty()) {
                // the rest of the proxy's header
            }
            if (!status.matches("HTTP/\\S+ 200\\b.*")) {
                throw new IOException("HTTP proxy error: " + status);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** One header line, read byte by byte so that nothing of the tunnel behind it is taken. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("HTTP proxy closed the connection");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
