/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

/** Decides whether the server's host key is accepted; false refuses the server. */
public interface ServerHostKeyVerifier {
    boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey);
}
