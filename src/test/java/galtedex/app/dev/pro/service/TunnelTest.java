package galtedex.app.dev.pro.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netplis.R;

import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import galtedex.app.dev.pro.MainActivity;
import galtedex.app.dev.pro.MainApplication;
import galtedex.app.dev.pro.core.HTTPThread;
import galtedex.app.dev.pro.core.sshThread.HttpProxyCustom;
import unnamed.StatusListener;

/**
 * What the service's tests share: a real SSH server on loopback, the loopback HTTP proxy that
 * the payload goes to, the config in prefs, and SSHService run as Robolectric runs a service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TunnelTest {

    static final String USER = "tunnel", PASSWORD = "s3nha", BANNER = "Bem-vindo ao servidor";
    static final String PAYLOAD = "GET / HTTP/1.1[crlf]Host: [host_port][crlf]Upgrade: websocket[crlf][crlf]";

    SshServer sshd;
    ServerSocket proxy;
    final List<String> payloads = new CopyOnWriteArrayList<>();
    final List<String> statuses = new CopyOnWriteArrayList<>();
    SharedPreferences prefs;
    ServiceController<SSHService> service;
    MainActivity activity;
    private TextView log;
    private int logStart;
    private int startId;

    @Before
    public void startServers() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        CoreModuleProperties.WELCOME_BANNER.set(sshd, BANNER);
        sshd.start();
        proxy = startProxy();

        prefs = MainApplication.getPrefs();
        prefs.edit().putString("remote_host", "127.0.0.1").putString("port", String.valueOf(proxy.getLocalPort()))
                .putString("payload", PAYLOAD).putString("username", USER).putString("password", PASSWORD).commit();
        MainApplication.getUiPrefs().edit().putString("ping_server", "127.0.0.1").commit();
        SSHService.addListener(new StatusListener() {
            @Override
            public void onStatus(String status) {
                statuses.add(status);
            }

            @Override
            public void onRefresh() {
            }
        });
    }

    /** The far HTTP proxy: takes the payload up to its blank line, answers 200, then relays to the SSH server. */
    private ServerSocket startProxy() throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    payloads.add(HttpProxyCustom.readHeader(client.getInputStream()));
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    Socket ssh = new Socket("127.0.0.1", sshd.getPort());
                    new HTTPThread(client, ssh, true).start();
                    new HTTPThread(ssh, client, false).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** The app's screen, which registers itself with the service and shows the log. */
    void openActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        log = (TextView) ((ViewGroup) activity.findViewById(R.id.log)).getChildAt(0);
        logStart = log.getText().length();
    }

    /** What the log shows since openActivity(). */
    String newLog() {
        return log.getText().toString().substring(logStart);
    }

    /** The last intent that the app started for that service, as the system got it. */
    static Intent lastStarted(Class<?> serviceClass) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(serviceClass.getName())) last = i;
        }
        return last;
    }

    void start(String action) {
        service = Robolectric.buildService(SSHService.class, new Intent(action)).create().startCommand(0, ++startId);
    }

    void send(String action) {
        service.withIntent(new Intent(action)).startCommand(0, ++startId);
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper for a while, for what must not happen. */
    static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean free(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The SOCKS, ping-forward and inject ports that the service fixes. */
    static void waitForPortsClosed() throws InterruptedException {
        waitFor("the ports to close", () -> free(1080) && free(8053) && free(8083));
    }

    @After
    public void stopAll() throws Exception {
        if (service != null && !(free(1080) && free(8053) && free(8083))) {
            send("STOP");
            waitForPortsClosed();
        }
        sshd.stop(true);
        proxy.close();
    }
}
