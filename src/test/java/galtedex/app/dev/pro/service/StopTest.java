/*
 * After a connected RECONN with OpenVPNService running, STOP must report "Desconectado" and close
 * the ports and the SSH session. It must also remove notification 123 and send
 * DESTROY_SERVICE_BUILDER to the VPN service.
 */
package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StopTest extends TunnelTest {

    @Test
    public void stopClosesForwardersPortsAndNotificationAndStopsTheVpn() throws Exception {
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));
        // the system runs the VPN service that SSHService asked for
        Robolectric.buildService(OpenVPNService.class, lastStarted(OpenVPNService.class)).create().startCommand(0, 1);
        // The later check on the last VPN action only means something once the VPN service has
        // really started.
        assertTrue(OpenVPNService.isRunning);

        send("STOP");
        waitFor("Desconectado", () -> statuses.contains("Desconectado"));
        waitForPortsClosed();
        waitFor("the SSH session to end", () -> sshd.getActiveSessions().isEmpty());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 123 is the notification id that shows "Conectado" while the tunnel is up.
        assertNull(shadowOf(nm).getNotification(123));
        assertEquals("DESTROY_SERVICE_BUILDER", lastStarted(OpenVPNService.class).getAction());
    }
}
