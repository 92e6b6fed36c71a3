/*
 * Replacement for the modified Trilead SSH-2 library that SSHService is written against,
 * holding only the members that the app calls; the SSH work itself is handed on to sshj.
 */
package com.trilead.ssh2;

/** Answers the prompts of keyboard-interactive authentication. */
public interface InteractiveCallback {
    String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo);
}
