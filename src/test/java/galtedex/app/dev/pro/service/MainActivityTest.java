/*
 * Drives MainActivity through a full connect and stop. Before connecting, the button reads
 * "Conectar" and sends START. After RECONN, the status reads "Conectado", the button "Parar", and
 * the log shows "Forward Successo". A second click sends STOP, and once that is delivered the
 * status and the label go back.
 */
package galtedex.app.dev.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.netplis.R;

import org.junit.Test;

public class MainActivityTest extends TunnelTest {

    @Test
    public void statusLogAndButtonFollowTheService() throws Exception {
        openActivity();
        Button button = activity.findViewById(R.id.button);
        TextView status = activity.findViewById(R.id.status);
        assertEquals("Conectar", button.getText().toString());
        button.performClick();
        // Only the intent's action is checked; the START intent is never delivered to the service.
        assertEquals("START", lastStarted(SSHService.class).getAction());

        start("RECONN");
        waitFor("Conectado on screen", () -> "Conectado".equals(status.getText().toString()));
        waitFor("Parar", () -> "Parar".equals(button.getText().toString()));
        assertTrue(newLog(), newLog().contains("Forward Successo"));

        button.performClick();
        Intent stop = lastStarted(SSHService.class);
        assertEquals("STOP", stop.getAction());
        // Hands the recorded STOP intent to the service, since the click only recorded it.
        service.withIntent(stop).startCommand(0, 9);
        waitFor("Desconectado on screen", () -> "Desconectado".equals(status.getText().toString()));
        waitFor("Conectar", () -> "Conectar".equals(button.getText().toString()));
    }
}
