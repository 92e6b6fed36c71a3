/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

public interface ConnectionMonitor {
    /** The connection died by itself, not through {@link Connection#close()}. */
    void connectionLost(Throwable reason);

    /** Information from the server; type 101 carries its authentication banner. */
    void onReceiveInfo(int type, String message);
}
