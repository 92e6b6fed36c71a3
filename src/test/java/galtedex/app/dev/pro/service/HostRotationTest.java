package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks that the [rotate=…] and [random=…] parts of the host setting are resolved before the
 * payload is built.
 */
public class HostRotationTest extends TunnelTest {

    @Test
    public void rotateAndRandomResolveTheHostThatTheServiceConnectsTo() throws Exception {
        // every resolution is a loopback address where the proxy listens
        prefs.edit().putString("host", "[rotate=127.0.0;127.0.1][random=.1;.2]").commit();
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));

        // onCreate took the first element of the rotation, RECONN the next
        String payload = payloads.get(0);
        assertTrue(payload, payload.matches("(?s)GET / HTTP/1.1\r\nHost: 127\\.0\\.1\\.[12]:" + proxy.getLocalPort() + "\r\n.*"));
    }
}
