/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A SOCKS5 server (no authentication, CONNECT only) that opens a direct-tcpip channel for each client. */
public class DynamicPortForwarder extends LocalPortForwarder {

    DynamicPortForwarder(net.schmizz.sshj.connection.Connection connection, int localPort) throws IOException {
        super(connection, localPort, null, 0);
    }

    @Override
    void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) throw new IOException("not a SOCKS5 client");
        in.readFully(new byte[in.readUnsignedByte()]); // the offered methods: no authentication is used
        out.write(new byte[]{5, 0});
        byte[] request = new byte[4]; // version, command, reserved, address type
        in.readFully(request);
        String host;
        if (request[3] == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.ISO_8859_1);
        } else if (request[3] == 1 || request[3] == 4) {
            byte[] address = new byte[request[3] == 1 ? 4 : 16];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        } else {
            out.write(reply(8));
            throw new IOException("SOCKS address type " + request[3]);
        }
        int port = in.readUnsignedShort();
        if (request[1] != 1) {
            out.write(reply(7));
            throw new IOException("SOCKS command " + request[1]);
        }
        Channel channel;
        try {
            channel = open(client, host, port);
        } catch (IOException e) {
            out.write(reply(5));
            throw e;
        }
        out.write(reply(0));
        channel.start();
    }

    private static byte[] reply(int status) {
        return new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0};
    }
}
