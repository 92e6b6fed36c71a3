/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import net.schmizz.sshj.connection.channel.direct.Parameters;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Listens on a local port and forwards each client through a direct-tcpip channel to host:port. */
public class LocalPortForwarder {

    private final net.schmizz.sshj.connection.Connection connection;
    private final ServerSocket server;
    private final String host;
    private final int port;

    LocalPortForwarder(net.schmizz.sshj.connection.Connection connection, int localPort, String host, int port) throws IOException {
        this.connection = connection;
        this.host = host;
        this.port = port;
        server = new ServerSocket(localPort);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }, "forward " + localPort).start();
                }
            } catch (IOException closed) {
                // close() ends the listener
            }
        }, "listen " + localPort);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void serve(Socket client) throws IOException {
        open(client, host, port).start();
    }

    /** Opens the channel for one client; start() then copies both ways until either side ends. */
    Channel open(Socket client, String host, int port) throws IOException {
        Channel channel = new Channel(connection, client,
                new Parameters(client.getInetAddress().getHostAddress(), client.getPort(), host, port));
        channel.open();
        return channel;
    }

    public void close() throws IOException {
        server.close();
    }

    static class Channel extends net.schmizz.sshj.connection.channel.direct.LocalPortForwarder.ForwardedChannel {
        Channel(net.schmizz.sshj.connection.Connection connection, Socket socket, Parameters parameters) {
            super(connection, socket, parameters);
        }

        @Override
        protected void start() throws IOException {
            super.start();
        }
    }
}
