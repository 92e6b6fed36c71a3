/*
 * START with the test's prefs must stop at its check: after 3 s there is no payload, no SSH
 * session, no status, and port 8083 is free.
 */
package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class StartCheckTest extends TunnelTest {

    @Test
    public void startStopsAtItsCheckOnPrefsAndMakesNoConnection() throws Exception {
        start("START");
        idleFor(3000);

        assertTrue(payloads.isEmpty());
        assertTrue(sshd.getActiveSessions().isEmpty());
        assertEquals(Collections.emptyList(), statuses);
        assertTrue(free(8083));
    }
}
