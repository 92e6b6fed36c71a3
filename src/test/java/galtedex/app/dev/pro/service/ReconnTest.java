/*
 * Two end-to-end checks of the RECONN action. The first covers the payload, status text,
 * notification, VPN start, SOCKS relay and logged fingerprint, ping and banner. The second checks
 * that an empty remote_host makes [host_port] expand with an empty host.
 */
package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.netplis.R;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import galtedex.app.dev.pro.core.HTTPThread;

public class ReconnTest extends TunnelTest {

    @Test
    public void reconnReachesConectadoAndServesSocksThroughTheTunnel() throws Exception {
        openActivity();
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));

        String expected = "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + proxy.getLocalPort() + "\r\nUpgrade: websocket\r\n\r\n";
        assertEquals(expected, payloads.get(0));
        assertEquals("Conectado", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(123);
        assertEquals("Conectado", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The last intent sent to OpenVPNService must ask it to build the VPN.
        assertEquals("ESTABLISH_SERVICE_BUILDER", lastStarted(OpenVPNService.class).getAction());

        // HTTPThread with the same socket as both ends echoes back whatever it reads.
        try (ServerSocket echo = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    Socket s = echo.accept();
                    new HTTPThread(s, s, true).start();
                } catch (Exception ignored) {
                }
            }).start();
            try (Socket socks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
                socks.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 10000);
                socks.getOutputStream().write("eco".getBytes(StandardCharsets.US_ASCII));
                byte[] back = new byte[3];
                new DataInputStream(socks.getInputStream()).readFully(back);
                assertEquals("eco", new String(back, StandardCharsets.US_ASCII));
            }
        }

        waitFor("the ping", () -> newLog().contains("Ping : "));
        String logged = newLog();
        // The fingerprint must be 16 lowercase hex pairs joined by colons.
        assertTrue(logged, logged.matches("(?s).*Host Fingerprint: ([0-9a-f]{2}:){15}[0-9a-f]{2}.*"));
        // The ping must be a positive whole number of milliseconds with no leading zero.
        assertTrue(logged, logged.matches("(?s).*Ping : [1-9][0-9]* ms.*"));
        assertTrue(logged, logged.contains("Mensagem Servidor : \n" + BANNER));
    }

    @Test
    public void anEmptyRemoteHostWithTheMethodListSendsThePayloadToTheHost() throws Exception {
        String methods = "ACL CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND";
        prefs.edit().putString("remote_host", "").putString("host", "127.0.0.1")
                .putString("payload", "CONNECT [host_port] HTTP/1.1[crlf]Allow: " + methods + "[crlf][crlf]").commit();
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));

        // "CONNECT :" shows [host_port] filled with an empty host and the proxy's port; the method
        // list passes through unchanged.
        assertEquals("CONNECT :" + proxy.getLocalPort() + " HTTP/1.1\r\nAllow: " + methods + "\r\n\r\n", payloads.get(0));
    }
}
