/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KnownHosts {

    /** The MD5 fingerprint of a host key blob, as colon-separated hex. */
    public static String createHexFingerprint(String keyType, byte[] publicKey) {
        try {
            StringBuilder fingerprint = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(publicKey)) {
                if (fingerprint.length() > 0) fingerprint.append(':');
                fingerprint.append(String.format("%02x", b & 0xff));
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
