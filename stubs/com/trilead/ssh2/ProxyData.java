/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import java.io.IOException;
import java.net.Socket;

/** Opens the socket that the SSH connection then runs on. */
public interface ProxyData {
    Socket openConnection(String hostname, int port, int connectTimeout) throws IOException;
}
