/*
 * With the SSH server offering only keyboard-interactive authentication, RECONN must still reach
 * "Conectado", so the service has to answer that prompt.
 */
package galtedex.app.dev.pro.service;

import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.junit.Test;

import java.util.Collections;

public class KeyboardInteractiveTest extends TunnelTest {

    @Test
    public void aServerWithOnlyKeyboardInteractiveGetsThePasswordAtItsPrompt() throws Exception {
        // Replaces every auth factory, so password authentication is no longer offered.
        sshd.setUserAuthFactories(Collections.singletonList(new UserAuthKeyboardInteractiveFactory()));
        start("RECONN");
        waitFor("Conectado", () -> statuses.contains("Conectado"));
    }
}
