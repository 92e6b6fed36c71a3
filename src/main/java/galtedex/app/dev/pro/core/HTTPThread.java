/*
 * Pumps bytes one way between two sockets. Two of these, one per direction, relay a connection in
 * full. When either direction ends, both sockets are closed, and that also ends the partner's
 * blocked read.
 */
package galtedex.app.dev.pro.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Copies bytes from one socket to the other until either ends, then closes both. */
public class HTTPThread extends Thread {

    private final Socket from, to;

    /** upstream: client to tunnel; otherwise tunnel to client. */
    public HTTPThread(Socket from, Socket to, boolean upstream) {
        // The flag only names the thread; the copying is the same either way.
        super(upstream ? "HTTPThread upstream" : "HTTPThread downstream");
        this.from = from;
        this.to = to;
    }

    @Override
    public void run() {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            // Each chunk is flushed as soon as it is written, so small interactive messages pass
            // on at once instead of waiting in an output buffer.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Both sockets are closed whether the copy ended at end of stream or on an error. The
            // thread pumping the other way then fails its read and stops too.
            close(from);
            close(to);
        }
    }

    /**
     * Close errors are swallowed so that the second close in run still happens.
     */
    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
