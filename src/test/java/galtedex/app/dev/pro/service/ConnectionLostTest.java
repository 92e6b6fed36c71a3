/*
 * The tunnel must recover when the SSH server drops every session, for both an empty modoreconnect
 * and "modo1". Each round starts with RECONN, reaches "Conectado", kills the sessions, expects
 * "Reconectando" and then "Conectado" again, and stops before the next round.
 */
package galtedex.app.dev.pro.service;

import org.apache.sshd.common.session.Session;
import org.junit.Test;

public class ConnectionLostTest extends TunnelTest {

    @Test
    public void bothReconnectModesBringTheTunnelBack() throws Exception {
        for (String mode : new String[]{"", "modo1"}) {
            prefs.edit().putString("modoreconnect", mode).commit();
            start("RECONN");
            waitFor("Conectado", () -> statuses.contains("Conectado"));
            // Cleared so the later waits only match statuses reported after the sessions were
            // closed.
            statuses.clear();

            for (Session session : sshd.getActiveSessions()) session.close(true);
            waitFor("Reconectando in mode '" + mode + "'", () -> statuses.contains("Reconectando"));
            waitFor("Conectado again in mode '" + mode + "'", () -> statuses.contains("Conectado"));

            send("STOP");
            // The ports must be closed before the next round starts the tunnel on them again.
            waitForPortsClosed();
            statuses.clear();
        }
    }
}
