/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import net.schmizz.concurrent.Promise;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.common.SSHPacket;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthNone;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.ChallengeResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** One SSH connection: transport and key exchange, authentication, forwarders and ping. */
public class Connection {

    private final String hostname;
    private final int port;
    private final String tlsConfig;
    private final SSHClient client = new SSHClient();
    private final List<ConnectionMonitor> monitors = new CopyOnWriteArrayList<>();
    private final List<LocalPortForwarder> forwarders = new CopyOnWriteArrayList<>();
    private ProxyData proxyData;
    private boolean tcpNoDelay;
    private boolean bannerReported;
    private volatile boolean established;
    private volatile boolean closed;

    public Connection(String hostname, int port) {
        this(hostname, port, null);
    }

    /** tlsConfig: the TLS server name, used when no ProxyData is set. */
    public Connection(String hostname, int port, String tlsConfig) {
        this.hostname = hostname;
        this.port = port;
        this.tlsConfig = tlsConfig;
    }

    public void setProxyData(ProxyData proxyData) {
        this.proxyData = proxyData;
    }

    public void setCompression(boolean enabled) throws IOException {
        if (enabled) client.useCompression();
    }

    public void setTCPNoDelay(boolean enabled) {
        tcpNoDelay = enabled;
    }

    public void addConnectionMonitor(ConnectionMonitor monitor) {
        monitors.add(monitor);
    }

    public void connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout) throws IOException {
        Socket socket;
        if (proxyData != null) {
            socket = proxyData.openConnection(hostname, port, connectTimeout);
        } else if (tlsConfig != null && !tlsConfig.isEmpty()) {
            socket = openTls(connectTimeout);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostname, port), connectTimeout);
        }
        socket.setTcpNoDelay(tcpNoDelay);
        client.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket() {
                return socket; // connected already, so sshj only runs on it
            }

            @Override
            public Socket createSocket(String host, int port) {
                return socket;
            }

            @Override
            public Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort) {
                return socket;
            }

            @Override
            public Socket createSocket(java.net.InetAddress host, int port) {
                return socket;
            }

            @Override
            public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort) {
                return socket;
            }
        });
        client.getTransport().setTimeoutMs(kexTimeout);
        client.addHostKeyVerifier(new HostKeyVerifier() {
            @Override
            public boolean verify(String host, int p, PublicKey key) {
                byte[] blob = new Buffer.PlainBuffer().putPublicKey(key).getCompactData();
                return verifier.verifyServerHostKey(hostname, port, KeyType.fromKey(key).toString(), blob);
            }

            @Override
            public List<String> findExistingAlgorithms(String host, int p) {
                return Collections.emptyList();
            }
        });
        client.getTransport().setDisconnectListener((reason, message) -> {
            if (!established || closed) return;
            closed = true;
            Throwable cause = new IOException(reason + ": " + message);
            for (ConnectionMonitor monitor : monitors) {
                new Thread(() -> monitor.connectionLost(cause), "connection lost").start();
            }
        });
        try {
            client.connect(hostname, port);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        established = true;
    }

    private Socket openTls(int connectTimeout) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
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
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(hostname, port), connectTimeout);
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, tlsConfig, port, true);
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(tlsConfig)));
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            return socket;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public boolean authenticateWithNone(String user) throws IOException {
        return authenticate(user, new AuthNone());
    }

    public boolean isAuthMethodAvailable(String user, String method) throws IOException {
        if (client.getUserAuth().getAllowedMethods().isEmpty() && authenticateWithNone(user)) return false;
        return client.getUserAuth().getAllowedMethods().contains(method);
    }

    public boolean authenticateWithPassword(String user, String password) throws IOException {
        return authenticate(user, new AuthPassword(new PasswordFinder() {
            @Override
            public char[] reqPassword(Resource<?> resource) {
                return password.toCharArray();
            }

            @Override
            public boolean shouldRetry(Resource<?> resource) {
                return false;
            }
        }));
    }

    /** Each prompt that the server sends is answered through the callback's replyToChallenge. */
    public boolean authenticateWithKeyboardInteractive(String user, InteractiveCallback callback) throws IOException {
        return authenticate(user, new AuthKeyboardInteractive(new ChallengeResponseProvider() {
            private String name, instruction;

            @Override
            public List<String> getSubmethods() {
                return Collections.emptyList();
            }

            @Override
            public void init(Resource resource, String name, String instruction) {
                this.name = name;
                this.instruction = instruction;
            }

            @Override
            public char[] getResponse(String prompt, boolean echo) {
                String[] reply = callback.replyToChallenge(name, instruction, 1, new String[]{prompt}, new boolean[]{echo});
                return reply[0] == null ? new char[0] : reply[0].toCharArray();
            }

            @Override
            public boolean shouldRetry() {
                return false;
            }
        }));
    }

    private boolean authenticate(String user, AuthMethod method) throws IOException {
        boolean success = client.getUserAuth().authenticate(user, (net.schmizz.sshj.Service) client.getConnection(),
                method, client.getTransport().getTimeoutMs());
        String banner = client.getUserAuth().getBanner();
        if (!bannerReported && banner != null && !banner.isEmpty()) {
            bannerReported = true;
            for (ConnectionMonitor monitor : monitors) monitor.onReceiveInfo(101, banner);
        }
        return success;
    }

    public boolean isAuthenticationComplete() {
        return client.isAuthenticated();
    }

    public LocalPortForwarder createLocalPortForwarder(int localPort, String host, int port) throws IOException {
        return track(new LocalPortForwarder(client.getConnection(), localPort, host, port));
    }

    public DynamicPortForwarder createDynamicPortForwarder(int localPort) throws IOException {
        return track(new DynamicPortForwarder(client.getConnection(), localPort));
    }

    private <T extends LocalPortForwarder> T track(T forwarder) {
        forwarders.add(forwarder);
        return forwarder;
    }

    /** The round trip of one global request, in milliseconds (rounded up). */
    public long ping() throws IOException {
        long start = System.nanoTime();
        Promise<SSHPacket, ConnectionException> reply =
                client.getConnection().sendGlobalRequest("keepalive@openssh.com", true, new byte[0]);
        try {
            if (reply.tryRetrieve(client.getTransport().getTimeoutMs(), TimeUnit.MILLISECONDS) == null) {
                throw new ConnectionException("ping timed out");
            }
        } catch (ConnectionException e) {
            // a refusal of the request is an answer too
            if (!reply.inError() || !client.getTransport().isRunning()) throw e;
        }
        return (System.nanoTime() - start + 999_999) / 1_000_000;
    }

    /** Ends the connection and its forwarders; the monitors hear nothing of it. */
    public void close() {
        closed = true;
        for (LocalPortForwarder forwarder : forwarders) {
            try {
                forwarder.close();
            } catch (IOException ignored) {
            }
        }
        try {
            client.disconnect();
        } catch (IOException ignored) {
        }
    }
}
