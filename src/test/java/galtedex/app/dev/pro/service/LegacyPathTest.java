/*
 * With replace set to "replace", SSH must reach the payload proxy directly: the first payload
 * names the proxy's port, and local port 8083 must stay free.
 */
package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LegacyPathTest extends TunnelTest {

    @Test
    public void replaceTakesSshThroughThePayloadProxyWithoutTheLocalInjector() throws Exception {
        prefs.edit().putString("replace", "replace").commit();
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));

        assertEquals("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.getLocalPort() + "\r\nUpgrade: websocket\r\n\r\n", payloads.get(0));
        // 8083 is where the local inject proxy would listen; being free shows this path never
        // opened it.
        assertTrue("no inject proxy on 8083", free(8083));
    }
}
