package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WrongPasswordTest extends TunnelTest {

    @Test
    public void wrongPasswordStopsWithTheDialogAndRetriesWithout() throws Exception {
        prefs.edit().putString("password", "errada").putBoolean("no_dialog_password", false).commit();
        start("RECONN");
        waitFor("senha inválida", () -> statuses.contains("senha inválida"));
        waitFor("Desconectado", () -> statuses.contains("Desconectado"));
        waitForPortsClosed();

        prefs.edit().remove("no_dialog_password").commit();
        payloads.clear();
        openActivity();
        start("RECONN");
        waitFor("another try", () -> payloads.size() >= 2);
        assertTrue(newLog(), newLog().contains("AGUARDE - TENTANDO RECONECTAR NOVAMENTE"));
    }
}
