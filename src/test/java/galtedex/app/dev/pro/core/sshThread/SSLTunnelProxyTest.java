/*
 * Checks both TLS ProxyData classes against a local TLS echo server. SSLTunnelProxy must send its
 * expanded payload, consume the echoed reply only up to its blank line, and present the dialed
 * host as SNI. SSLTunnelProxy2 must send no payload and present its own tlsConfig name. The server
 * records every requested server name and every byte in arrival order, and the final asserts
 * compare those records. A fresh self-signed certificate is enough because openTls accepts any
 * chain.
 */
package galtedex.app.dev.pro.core.sshThread;

import static org.junit.Assert.assertEquals;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class SSLTunnelProxyTest {

    /** A loopback TLS server with a throwaway self-signed certificate: records the server name and all it gets, and echoes it. */
    private static SSLServerSocket echoServer(List<String> serverNames, StringBuffer received) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=tunnel");
        // Self-signed: the subject and issuer are the same name, and the certificate is valid from
        // now for one day (86400000 ms).
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The same empty password protects the key entry and unlocks it in the KeyManagerFactory.
        store.setKeyEntry("tunnel", keys.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which the test reads back with getLocalPort.
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try {
                // Clients are served one after another on this thread, so the second connection is
                // only handled after the first one has closed.
                while (true) {
                    SSLSocket client = (SSLSocket) server.accept();
                    client.startHandshake();
                    // get(0) needs the client to have sent a server name; an exception here ends
                    // the acceptor, and the test's timeout then fails it.
                    serverNames.add(((SNIHostName) ((ExtendedSSLSession) client.getSession()).getRequestedServerNames().get(0)).getAsciiName());
                    InputStream in = client.getInputStream();
                    OutputStream out = client.getOutputStream();
                    // Echoes byte by byte and flushes each one, so every byte reaches the client's
                    // exact-length read.
                    for (int c; (c = in.read()) != -1; out.flush()) {
                        received.append((char) c);
                        out.write(c);
                    }
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread does not keep the JVM alive; closing the server makes accept throw,
        // which ends the loop.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /**
     * Sends text and blocks until exactly as many bytes have come back. This works because each
     * char is one ISO-8859-1 byte.
     */
    private static String exchange(Socket socket, String text) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        byte[] back = new byte[text.length()];
        new DataInputStream(socket.getInputStream()).readFully(back);
        return new String(back, StandardCharsets.ISO_8859_1);
    }

    @Test(timeout = 30000)
    public void tlsWrappersSendTheServerNameAndOnlyTheirOwnPayload() throws Exception {
        List<String> serverNames = new CopyOnWriteArrayList<>();
        StringBuffer received = new StringBuffer();
        try (SSLServerSocket server = echoServer(serverNames, received)) {
            int port = server.getLocalPort();

            // the echo of the payload is its answer: read up to the blank line and no further
            try (Socket socket = new SSLTunnelProxy("localhost", port, "GET / HTTP/1.1[crlf]Host: [host_port][crlf][crlf]")
                    .openConnection("ssh.example", 22, 5000)) {
                // An exact match shows the stream sat right after the echoed payload: reading too
                // far would eat part of the SSH text, and stopping short would leave payload bytes
                // in front of it.
                assertEquals("SSH-2.0-x", exchange(socket, "SSH-2.0-x"));
            }
            // SSLTunnelProxy2 ignores ssh.example and 22, since it has no payload to fill.
            try (Socket socket = new SSLTunnelProxy2("localhost", port, "front.example").openConnection("ssh.example", 22, 5000)) {
                assertEquals("SSH-2.0-y", exchange(socket, "SSH-2.0-y"));
            }
            // "localhost" comes from SSLTunnelProxy using its own host as SNI, and "front.example"
            // from SSLTunnelProxy2's tlsConfig.
            assertEquals(List.of("localhost", "front.example"), serverNames);
            // The server saw the payload with [crlf] and [host_port] expanded, then both SSH
            // texts; nothing came from SSLTunnelProxy2 before its own.
            assertEquals("GET / HTTP/1.1\r\nHost: ssh.example:22\r\n\r\nSSH-2.0-xSSH-2.0-y", received.toString());
        }
    }
}
