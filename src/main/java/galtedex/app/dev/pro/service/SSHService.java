package galtedex.app.dev.pro.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;

import androidx.collection.ArrayMap;
import androidx.core.content.PermissionChecker;

import galtedex.app.dev.pro.MainActivity;
import galtedex.app.dev.pro.MainApplication;
import galtedex.app.dev.pro.core.HTTPThread;
import galtedex.app.dev.pro.core.sshThread.HttpProxyCustom;
import galtedex.app.dev.pro.core.sshThread.SSLTunnelProxy;
import galtedex.app.dev.pro.core.sshThread.SSLTunnelProxy2;
import galtedex.app.dev.pro.logger.fragment.LogFragment;

import com.netplis.R;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openvpn.openvpn.OpenVPNService;

import unnamed.PlainInjector;
import unnamed.SslInjector;
import unnamed.NotificationFactory;
import unnamed.StatusListener;
import unnamed.TlsInjector;
import unnamed.TunnelConfig;
import unnamed.ServerConfigFetcher;

/**
 * Implements InteractiveCallback so that authenticate can pass this service to
 * authenticateWithKeyboardInteractive; the server's prompts are then answered by replyToChallenge.
 */
public class SSHService extends Service implements InteractiveCallback {

    /**
     * Used as a concurrent set of StatusListener objects: addListener stores the constant 1 as the
     * value, and only the keys are read, by notifyListeners and updateStatus, both on the main
     * thread.
     */
    private static final ConcurrentHashMap<StatusListener, Object> listeners = new ConcurrentHashMap<>();
    /**
     * Maps the position of each [rotate=...] token (0 for the first token found, 1 for the second,
     * and so on) to the element index chosen for it last time, so that repeated applyRotate calls
     * on the same string advance through the choices.
     */
    private static final Map<Integer, Integer> rotateIndices = new ArrayMap<>();

    /**
     * Static, so other classes can read it without a binding; it is set true by the START action
     * and by status messages 1 and 3, and set false by status message 2 and by the reconnect
     * paths.
     */
    public static boolean connected = false;

    /**
     * Becomes true only when status message 1 (connected) is handled and false on message 2; START
     * and RECONN call stopTunnel first whenever it is true.
     */
    public static boolean authenticated = false;

    /**
     * Held in a static field, so it is shared by every instance of this service and outlives any
     * one of them; it holds the wrapped socket produced by the injector for the most recently
     * accepted local client.
     */
    private static Socket tunnelSocket = null;
    /**
     * Last input string seen by applyRotate; when a different string arrives, rotation state is
     * cleared so positions recorded for one string are not applied to another.
     */
    private static String lastPayload = "";
    /**
     * Channel id, name and description handed to NotificationFactory.create when showNotification
     * builds the notification builder.
     */
    private final String notificationChannelId = "ssh_notif", notificationChannelName = "SSH Notification", notificationChannelDescription = "Notification showing if the SSH Protocol is running";
    private final int notificationId = 123,
            notificationServiceId = 2;

    /**
     * Method names as defined by the SSH user authentication protocol, passed to
     * isAuthMethodAvailable to ask the server which methods it accepts for this user.
     */
    private final String passwordAuthMethod = "password", keyboardAuthMethod = "keyboard-interactive";
    private final int priorityLow = 1;
    private final int priorityDefault = 1;
    private final int priorityHigh = 3;
    private final int priorityMedium = 2;
    private final int priorityMax = 5;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the service, which for a service is the main thread; listener callbacks are
     * posted here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Besides the existing note, this value is recomputed in onCreate and on every RECONN, after
     * any [rotate=] and [random=] tokens in the configured host have been expanded.
     */
    public static String resolvedHost; // Variável pública estática para definir o host de conexão
    /**
     * Local TCP port that injectRunnable listens on and that connectSsh points HTTPProxyData at in
     * the injector paths, so both sides must agree on this value.
     */
    private final int proxyPort = 8083;
    /**
     * Set true on entry to applyProxyData and applyReplaceProxyData, and set false there only in
     * mode 2 when the configured payload is null.
     */
    private boolean proxyEnabled;
    /**
     * True while a reconnect loop owns the connection; reconnectModeOne and reconnectModeTwo
     * return at once while it is set, and ConnectionLogger ignores connection loss during that
     * time.
     */
    private boolean reconnecting = false;
    /**
     * Set by the STOP action after stopTunnel; every reconnect loop runs only while it is false,
     * and ConnectionLogger ignores connection loss once it is set.
     */
    private boolean stopRequested = false;
    /**
     * Recomputed on onCreate and on every action: true when the mode preference is 2 (labelled
     * Direct SSH) or the replace preference equals "replace". It selects the paths without a local
     * injector listener, and in stopTunnel it makes the service stop itself directly instead of
     * through shutdown.
     */
    private boolean legacyMode = false;
    /**
     * True while a reconnect loop is attempting to bring the tunnel back; START, RECONN and
     * ConnectionLogger treat it as a sign that a session is active.
     */
    private boolean reconnectInProgress = false;
    /**
     * Set by connectSsh right after the SSH handshake, before authentication, so startPingMonitor
     * and the ping logger can run; cleared by stopTunnel and shutdown, which ends the ping loop.
     */
    private boolean running = false;
    /**
     * Set by STOP and by a password failure when no_dialog_password is false; while set,
     * startTunnel, resumeTunnel and every reconnect path return without connecting, and only the
     * START action clears it.
     */
    private boolean authFailed = false;
    /**
     * Set by legacy stopTunnel and by the network-loss branch of reconnectModeTwo; in
     * reconnectModeOne it makes a legacy reconnect go through a fresh START intent, and
     * waitAndRequestReconnect force-stops when it is set and a VPN interface exists.
     */
    private boolean pendingRestart = false;
    /**
     * Read once in onCreate from the modoreconnect preference: "modo1" selects reconnectModeOne,
     * and any other value, including a missing one, selects reconnectModeTwo.
     */
    private String reconnectMode;
    /**
     * Read only in onCreate, so a later change to the replace preference affects legacyMode only
     * after the service is created again.
     */
    private String replaceValue;
    /**
     * Host and remote host are read from the configuration once in onCreate; RECONN re-expands
     * tokens from these cached values and does not re-read the configuration.
     */
    private String altHost;
    private String primaryHost;
    private boolean connectedState = false;
    /**
     * Set when startTunnel starts the VPN service; the reconnect loops start the VPN only when it
     * is false, and status message 1 clears it before starting the VPN again.
     */
    private boolean vpnStarted = false;

    /**
     * Lets status message 2 log the disconnect line once per connected period: messages 1 and 3
     * set it, message 2 logs and clears it.
     */
    private boolean wasConnected = false;
    /**
     * Written only by isNetworkAvailable, and only the first time no active network is found.
     */
    private String lastError = null;
    /**
     * Proxy settings that make the SSH connection go through the local injector listener on
     * proxyPort instead of straight to the server.
     */
    private HTTPProxyData proxyData;
    /**
     * localForwarder is opened by startPortForwarders; httpForwarder is only closed and cleared by
     * the teardown methods here.
     */
    private LocalPortForwarder httpForwarder, localForwarder;
    private DynamicPortForwarder dynamicForwarder;
    private SharedPreferences prefs, uiPrefs;
    /**
     * connectPort is kept as a string and parsed with Integer.parseInt at each use, so a
     * non-numeric value throws NumberFormatException, which the surrounding try blocks catch.
     */
    private String connectHost, connectPort;
    /**
     * Holds -1 until the first successful ping; pingOnce stores only that first result, and the
     * logger thread in connectAsync waits for a positive value to print it once.
     */
    private long pingMs = -1;
    private PowerManager.WakeLock wakeLock;
    private Connection connection;
    private ServerSocket localServer;
    private Socket clientSocket;
    private HTTPThread upstreamThread;
    private HTTPThread downstreamThread;
    private TunnelConfig config;

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * Thread that runs the periodic ping loop; interrupting it, or nulling the connection, ends
     * the loop.
     */
    private Thread monitorThread;
    private String permissionName;
    /**
     * Runs on the thread that built the service and turns status messages from worker threads into
     * flag, preference, listener and notification updates: 1 means connected, 2 disconnected and 3
     * connecting. Case 1 sleeps for one second on this thread before restarting the VPN, so the
     * handler's thread is blocked during that pause.
     */
    @SuppressLint("HandlerLeak")
    final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Fills the sshreconnect preference with a computed marker value when it is
                    // unset; the network-wait branches of reconnectModeTwo and
                    // restartAfterNetworkLoss compare against the same value and clear it again.
                    if (prefs.getString("sshreconnect", "").equals(""))
                        prefs.edit().putString("sshreconnect", new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0))).commit();
                    // When the boolean preference that the tunnel paths consult (default true) is
                    // set, the VPN service is started again after a one-second pause, with
                    // vpnStarted cleared first so the reconnect loops later see it as not started.
                    if (prefs.getBoolean("", true)) {
                        prefs.edit().putString("fix", "").commit();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        vpnStarted = false;
                        toggleVpnService(true);
                    }
                    // Marks that a connected period has begun, so the next status message 2 writes
                    // the disconnect log line.
                    if (!wasConnected) wasConnected = true;
                    connected = true;
                    authenticated = true;
                    notifyListeners();
                    updateStatus("Conectado");
                    // Preference writes use commit, which writes synchronously, so other
                    // components reading these keys right after this message see the new values.
                    prefs.edit().putString("conectado", "").commit();
                    connectedState = true;
                    prefs.edit().putString("validty", "sim").commit();
                    // Updates an existing notification only; updateNotification does nothing until
                    // showNotification has created the builder.
                    updateNotification(R.drawable.ic_stat_vpn, "Conectado");
                    break;
                case 2:
                    connected = false;
                    authenticated = false;
                    notifyListeners();
                    updateStatus("Desconectado");
                    connectedState = false;
                    prefs.edit().putString("validty", "").commit();
                    // Logs the disconnect only once per connected period; repeated message 2 posts
                    // from stopTunnel and shutdown are otherwise silent.
                    if (wasConnected) {
                        log("<b>Desconectado");
                        wasConnected = false;
                    }
                    // hideNotification does nothing when show_notification is false, which the
                    // STOP action sets before tearing down.
                    hideNotification();
                    updateStatus("Desconectado");
                    break;
                // Marks the shared connected flag true while the connection is still being set up,
                // so listeners see the connecting state through onRefresh and onStatus.
                case 3:
                    if (!wasConnected) wasConnected = true;
                    connected = true;
                    notifyListeners();
                    updateStatus("Conectando...");
                    prefs.edit().putString("validty", "").commit();
                    updateNotification(R.drawable.ic_stat_vpn_outline, "Conectando...");
                    break;
            }
            // Passing the message on to the base Handler keeps the default handling after the
            // switch.
            super.handleMessage(msg);
        }
    };
    private Thread injectThread;
    /**
     * Local injector: binds a ServerSocket on proxyPort and only then posts connect command 1,
     * because the SSH connection built afterwards is pointed at this port and needs the listener
     * to exist. Each accepted client is wrapped by the injector chosen by the mode, and two daemon
     * HTTPThread objects copy data between the client and the wrapped socket, one per direction.
     * The loop ends only when accept throws, for example after closeInjector, closeLocalProxy or
     * startTunnel closes localServer, and the exception is swallowed.
     */
    Runnable injectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If the port is already bound the constructor throws, the catch at the end
                // swallows it, and command 1 is never posted, so no SSH connection is started from
                // here.
                localServer = new ServerSocket(proxyPort);
                localServer.setReuseAddress(true);
                log("Aguardando conexao de entrada");
                // Posting instead of calling connectAsync directly hands the connect request to
                // commandHandler's thread, which also posts the connecting status.
                commandHandler.sendEmptyMessage(1);
                do {
                    clientSocket = localServer.accept();
                    // A timeout of 0 means reads from the client block with no time limit.
                    clientSocket.setSoTimeout(0);
                    // Mode 0 uses PlainInjector; mode 3 uses TlsInjector or SslInjector depending
                    // on the Ssl preference; for any other mode tunnelSocket keeps whatever it
                    // held before.
                    if (prefs.getInt("", 0) == 0) {
                        tunnelSocket = new PlainInjector(clientSocket).wrap();
                    } else if (prefs.getInt("", 0) == 3) {
                        if (prefs.getString("Ssl", "").equals("")) {
                            tunnelSocket = new TlsInjector(clientSocket).wrap();
                        } else {
                            tunnelSocket = new SslInjector(clientSocket).wrap();
                        }
                    }

                    if (clientSocket != null) clientSocket.setKeepAlive(true);
                    if (tunnelSocket != null) tunnelSocket.setKeepAlive(true);
                    // A null wrapper result closes the accepted client and the loop goes back to
                    // accept the next one.
                    if (tunnelSocket == null) {
                        clientSocket.close();
                    } else if (tunnelSocket.isConnected()) {
                        // One thread copies each direction; both are daemons so they do not keep
                        // the process alive, and startTunnel, resumeTunnel and closeInjector
                        // interrupt them.
                        upstreamThread = new HTTPThread(clientSocket, tunnelSocket, true);
                        downstreamThread = new HTTPThread(tunnelSocket, clientSocket, false);
                        upstreamThread.setDaemon(true);
                        upstreamThread.start();
                        downstreamThread.setDaemon(true);
                        downstreamThread.start();
                    }
                } while (true);
            } catch (Exception ex) {
            }
        }
    };

    /**
     * Sends a stop request, carried as the extra intent_stop_dnstt, to an explicitly named
     * component; connectSsh calls it after a failed authentication, and any error is only printed.
     */
    private void stopDnsttService() {
        if (!config.getRemoteHost().toLowerCase().contains(""))
            return;

        try {
            Intent intent = new Intent();
            intent.putExtra("intent_stop_dnstt", "true");
            intent.setComponent(new ComponentName("", ""));

            // From API 26 (Android O) background apps must start services with
            // startForegroundService, so the call is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WakeLock.release throws a RuntimeException on a lock that is not held, so isHeld is checked
     * first; this lets STOP and stopTunnel call it whether or not acquireWakeLock ran.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Updates the icon and text of the notification built by showNotification, and does nothing
     * until that builder exists or while show_notification is false. Each call also repeats
     * startForeground with the new notification, so the service stays in the foreground with the
     * latest text.
     */
    private void updateNotification(int icon, String msg) {
        if (uiPrefs.getBoolean("show_notification", true)) {
            if (notificationBuilder != null) {
                if (msg.contains("Conectado")) {
                    // Any message containing "Conectado" also records a boolean in the UI
                    // preferences and sets the ticker text.
                    uiPrefs.edit().putBoolean("", true).commit();
                    notificationBuilder.setTicker("Conectado");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationBuilder.setSmallIcon(icon);
                    notificationBuilder.setColor(Color.TRANSPARENT);
                } else {
                    notificationBuilder.setSmallIcon(icon);
                }
                notificationBuilder.setContentText(msg);
                // getNotification is the older name for Notification.Builder.build and returns the
                // notification assembled so far.
                Notification n = notificationBuilder.getNotification();
                notificationManager.notify(notificationId, n);
                startForeground(notificationId, n);
            }

        }
    }

    /**
     * Controls the VPN service through action strings: enabling always sends the establish action,
     * while disabling sends the destroy action only when OpenVPNService.isRunning reports it
     * running. Any exception, such as a refused service start, is logged and not rethrown.
     */
    private void toggleVpnService(boolean enable) {
        try {
            if (enable) {
                startService(new Intent(this, OpenVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
            } else {
                if (OpenVPNService.isRunning) {
                    startService(new Intent(this, OpenVPNService.class).setAction("DESTROY_SERVICE_BUILDER"));
                }
            }
        } catch (Exception e) {
            log("Algo deu errado no serviço vpn.");
        }
    }

    /**
     * ConcurrentHashMap keys are unique, so registering the same listener twice leaves a single
     * entry.
     */
    public static void addListener(StatusListener listener) {
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, 1);
        }
    }

    /**
     * Sets proxy data on an already created connection according to the mode preference: mode 0
     * uses HttpProxyCustom with its boolean flag false, mode 1 uses SSLTunnelProxy, and mode 2
     * uses HttpProxyCustom with the flag true when a payload exists. Any other mode leaves the
     * connection with no proxy data. A failure is logged and the connection keeps no proxy, so
     * connectSsh still goes on to connect.
     */
    private void applyProxyData() {
        proxyEnabled = true;
        // connectPort comes from config.getPort(), or from config.getFallbackPort() when the
        // equals checks on remote host and port select it; for example, with a port that matches
        // the tested literal and a fallback of "443", connectPort becomes "443".
        if (config.getRemoteHost().equals("")) {
            connectPort = config.getPort();
        } else if (config.getPort().equals("")) {
            connectPort = config.getFallbackPort();
        } else {
            connectPort = config.getPort();
        }
        int mode = prefs.getInt("", 0);
        if (mode == 0) {
            try {
                // The proxy is told to reach connectHost on connectPort and is given the
                // configured payload; the two nulls are passed in the slots this constructor takes
                // before the payload.
                HttpProxyCustom proxy = new HttpProxyCustom(connectHost, Integer.parseInt(connectPort), null, null, config.getPayload(), false, this);
                connection.setProxyData(proxy);
            } catch (Exception e) {
                log("Proxy Error: " + e.getMessage());
            }
        } else if (mode == 1) {
            try {
                SSLTunnelProxy proxy = new SSLTunnelProxy(connectHost, Integer.parseInt(connectPort), config.getPayload());
                connection.setProxyData(proxy);
            } catch (Exception e) {
                log("Proxy Erro: " + e.getMessage());
            }
        } else if (mode == 2) {
            // In mode 2 a null payload leaves the connection without proxy data and records that
            // in proxyEnabled.
            if (config.getPayload() != null) {
                try {
                    HttpProxyCustom proxy = new HttpProxyCustom(connectHost, Integer.parseInt(connectPort), null, null, config.getPayload(), true, this);
                    connection.setProxyData(proxy);
                } catch (Exception e) {
                    log("Proxy Erro: " + e.getMessage());
                }
            } else {
                proxyEnabled = false;
            }
        }
    }

    /**
     * Same mapping as applyProxyData, with two differences: the port choice ignores the remote
     * host, and mode 3 is added, which uses SSLTunnelProxy2 built from config.getTlsConfig().
     * connectSsh uses this variant for modes 1 and 3 in legacy mode, and when the replace
     * preference is set for other modes.
     */
    private void applyReplaceProxyData() {
        proxyEnabled = true;
        if (config.getPort().equals("")) {
            connectPort = config.getFallbackPort();
        } else {
            connectPort = config.getPort();
        }
        int mode = prefs.getInt("", 0);
        if (mode == 0) {
            try {
                HttpProxyCustom proxy = new HttpProxyCustom(connectHost, Integer.parseInt(connectPort), null, null, config.getPayload(), false, this);
                connection.setProxyData(proxy);
            } catch (Exception e) {
                log("Proxy Error: " + e.getMessage());
            }
        } else if (mode == 1) {
            try {
                SSLTunnelProxy proxy = new SSLTunnelProxy(connectHost, Integer.parseInt(connectPort), config.getPayload());
                connection.setProxyData(proxy);
            } catch (Exception e) {
                log("Proxy Erro: " + e.getMessage());
            }
        } else if (mode == 2) {
            if (config.getPayload() != null) {
                try {
                    HttpProxyCustom proxy = new HttpProxyCustom(connectHost, Integer.parseInt(connectPort), null, null, config.getPayload(), true, this);
                    connection.setProxyData(proxy);
                } catch (Exception e) {
                    log("Proxy Erro: " + e.getMessage());
                }
            } else {
                proxyEnabled = false;
            }
        } else if (mode == 3) {
            try {
                SSLTunnelProxy2 proxy = new SSLTunnelProxy2(connectHost, Integer.parseInt(connectPort), config.getTlsConfig());
                connection.setProxyData(proxy);
            } catch (Exception e) {
                log("Proxy Erro: " + e.getMessage());
            }
        }
    }

    /**
     * Tries authentication methods in order (none, then password if the server offers it, then
     * keyboard-interactive) and returns without a result; the caller checks
     * connection.isAuthenticationComplete to learn the outcome. Any exception is logged with a
     * generic message and swallowed.
     */
    private void authenticate() {
        try {
            // Some servers accept the user with no credentials; authenticateWithNone also makes
            // the server list the methods it allows, which isAuthMethodAvailable then checks.
            if (connection.authenticateWithNone(config.getUsername())) {
                log("nenhuma autenticação");
                return;
            }
            if (connection.isAuthMethodAvailable(config.getUsername(), passwordAuthMethod)) {
                log("Username: " + config.getUsername());
                updateStatus("Autenticando...");
                updateNotification(R.drawable.ic_stat_vpn_empty_halo, "Autenticando...");
                if (connection.authenticateWithPassword(config.getUsername(), config.getPassword())) {
                    log("Autenticando com senha");
                    return;
                }
            }
            if (connection.isAuthMethodAvailable(config.getUsername(), keyboardAuthMethod)) {
                // Prompts are answered by replyToChallenge, which receives this service as the
                // callback.
                connection.authenticateWithKeyboardInteractive(config.getUsername(), this);
            }
        } catch (Exception e) {
            log("Algo deu errado na autenticação.");
        }
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads preferences, configuration and the reconnect mode once, then decides legacyMode and
     * the connection host. When the remote host and host pass the equals checks, the host is
     * chosen, and if a stored preference matches a computed value, [rotate=] tokens are expanded
     * first and [random=] tokens after them. For example, with a host of "s[rotate=a;b]" the first
     * expansion gives "sa" and the next gives "sb".
     */
    @Override
    public void onCreate() {
        prefs = MainApplication.getPrefs();
        uiPrefs = MainApplication.getUiPrefs();
        config = MainApplication.getConfig();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        replaceValue = prefs.getString("replace", "");
        altHost = config.getHost();
        primaryHost = config.getRemoteHost();
        reconnectMode = prefs.getString("modoreconnect", "");

        // The mode preference read here with default 0 is the same value that getTunnelType maps
        // to labels, for example 2 to Direct SSH.
        if (prefs.getInt("", 0) == 2) {
            legacyMode = true;
        } else if (replaceValue.equals("replace")) {
            legacyMode = true;
        } else {
            legacyMode = false;
        }

        // Define o host de conexão com base no Modo de Hosts
        if (!primaryHost.equals("")) {
            if (!altHost.equals("")) {
                // Modo de Hosts
                if (prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "").equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                    resolvedHost = applyRandom(applyRotate(altHost));
                } else {
                    resolvedHost = altHost;
                }
            } else {
                if (prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "").equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                    resolvedHost = applyRandom(applyRotate(primaryHost));
                } else {
                    resolvedHost = primaryHost;
                }
            }
        } else {
            resolvedHost = primaryHost;
        }

        // connectHost is what connectSsh and the proxy helpers dial; the static resolvedHost keeps
        // the same value for other classes.
        this.connectHost = resolvedHost;
    }

    /**
     * A sticky restart can deliver a null intent; both a null intent and a null action return
     * START_STICKY without doing anything, so the service stays registered for restart.
     */
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_STICKY;
        }
        switch (action) {
            // RECONN recomputes legacyMode and re-expands the host tokens, so each reconnect moves
            // [rotate=] on to its next element before the tunnel is rebuilt.
            case "RECONN":
                // Define o Modo de operação do serviço SSH
                if (prefs.getInt("", 0) == 2) {
                    legacyMode = true;
                } else if (replaceValue.equals("replace")) {
                    legacyMode = true;
                } else {
                    legacyMode = false;
                }
                // Define o host de conexão com base no Modo de Hosts
                if (!primaryHost.equals("")) {
                    if (!altHost.equals("")) {
                        // Modo de Hosts
                        if (prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "").equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                            resolvedHost = applyRandom(applyRotate(altHost));
                        } else {
                            resolvedHost = altHost;
                        }
                    } else {
                        if (prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "").equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                            resolvedHost = applyRandom(applyRotate(primaryHost));
                        } else {
                            resolvedHost = primaryHost;
                        }
                    }
                } else {
                    resolvedHost = primaryHost;
                }

                connectHost = resolvedHost;
                uiPrefs.edit().putBoolean("show_notification", true).commit();
                if (!legacyMode) {
                    // An interrupt does not unblock ServerSocket.accept; the old listener actually
                    // stops when startTunnel closes localServer.
                    if (injectThread != null) injectThread.interrupt();
                }

                // The fix preference follows the same boolean preference that decides whether
                // startTunnel starts the VPN.
                if (prefs.getBoolean("", true)) {
                    prefs.edit().putString("fix", "sim").commit();
                } else {
                    prefs.edit().putString("fix", "").commit();
                }

                if (!legacyMode) {
                    // Outside legacy mode, mode 1 is rewritten to 3 in the stored preferences when
                    // the Ssl preference passes these checks, so every later read in this class
                    // sees 3. For example, an Ssl value containing the full method list turns mode
                    // 1 into 3, and startTunnel then takes the injector path.
                    if (prefs.getInt("", 0) == 1) {
                        if (prefs.getString("Ssl", "").contains("CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND")) {
                            prefs.edit().putInt("", 3).commit();
                        } else if (prefs.getString("Ssl", "").equals("")) {
                            prefs.edit().putInt("", 3).commit();
                        }
                    }
                }

                // Any sign of an existing or pending session tears it down before a new one is
                // built.
                if (reconnectInProgress || stopRequested || reconnecting || authenticated || authFailed) {
                    stopTunnel();
                }
                if (pendingRestart) {
                    pendingRestart = false;
                }

                // Builds and shows the foreground notification only the first time; later calls
                // leave the existing builder alone.
                showNotification(getTunnelLabel());

                // The bb value is what the failure path in connectAsync checks before retrying;
                // STOP and an "Illegal packet size" loss reset it to the value compared there,
                // which turns retries into a stop.
                if (prefs.getBoolean("no_dialog_password", true)) {
                    prefs.edit().putString("bb", "bb").commit();
                }

                startTunnel();

                break;

            // STOP sets authFailed so that pending starts and reconnect loops give up, hides the
            // notification through the show_notification flag, releases the wake lock, tears down,
            // and only then sets stopRequested so running reconnect loops exit. RECONN does not
            // clear authFailed, so a RECONN after a STOP tears down and then returns from
            // startTunnel without connecting.
            case "STOP":
                // Define o Modo de operação do serviço SSH
                if (prefs.getInt("", 0) == 2) {
                    legacyMode = true;
                } else if (replaceValue.equals("replace")) {
                    legacyMode = true;
                } else {
                    legacyMode = false;
                }
                connectedState = false;
                authFailed = true;
                pendingRestart = false;
                // With show_notification false, the hideNotification calls made during teardown do
                // nothing, and cancelNotification removes the notification instead.
                uiPrefs.edit().putBoolean("show_notification", false).commit();
                prefs.edit().putString("fix", "").commit();

                prefs.edit().putString("bb", "").commit();
                if (prefs.getBoolean("no_dialog_password", true) && prefs.getString("aa", "").equals("aa")) {
                    prefs.edit().putString("bb", "").commit();
                }

                releaseWakeLock();
                stopTunnel();
                stopRequested = true;
                break;

            // START recomputes legacyMode, records two permission checks in preferences, and may
            // stop early when a stored preference matches its computed value. Otherwise it clears
            // authFailed, tears down any existing session, takes a wake lock, shows the
            // notification, logs the configuration and calls startTunnel.
            case "START":

                // Define o Modo de operação do serviço SSH
                if (prefs.getInt("", 0) == 2) {
                    legacyMode = true;
                } else if (replaceValue.equals("replace")) {
                    legacyMode = true;
                } else {
                    legacyMode = false;
                }

                if (!wasConnected) {
                    wasConnected = true;
                }

                permissionName = new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0));
                // PermissionChecker returns PERMISSION_GRANTED only when the named permission is
                // granted to this application; each result is stored in preferences only when
                // granted.
                int permissionState = PermissionChecker.checkSelfPermission(getApplicationContext(), permissionName);
                int secondPermissionState = PermissionChecker.checkSelfPermission(getApplicationContext(), new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)));
                if (permissionState == PermissionChecker.PERMISSION_GRANTED) {
                    prefs.edit().putString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)),
                            new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0))).commit();
                }
                if (secondPermissionState == PermissionChecker.PERMISSION_GRANTED) {
                    prefs.edit().putString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)),
                            new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0))).commit();
                }

                uiPrefs.edit().putBoolean("show_notification", true).commit();

                // If either of two preferences equals its computed comparison value, START ends
                // here, before the wake lock, notification or connection are touched.
                if (prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "")
                        .equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))
                        || prefs.getString(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)), "")
                        .equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                    break;
                }

                // Clearing authFailed is what lets a START succeed after a STOP or after a
                // rejected password.
                if (authFailed) {
                    authFailed = false;
                }
                prefs.edit().putString("sshreconnect", new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0))).commit();

                // Here the injector thread is interrupted in legacy mode, while RECONN does it
                // outside legacy mode.
                if (legacyMode) {
                    if (injectThread != null) injectThread.interrupt();
                }
                if (prefs.getBoolean("", true)) {
                    prefs.edit().putString("fix", "sim").commit();
                } else {
                    prefs.edit().putString("fix", "").commit();
                }
                if (!legacyMode) {
                    if (prefs.getInt("", 0) == 1) {
                        if (prefs.getString("Ssl", "").contains("CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND")) {
                            prefs.edit().putInt("", 3).commit();
                        } else if (prefs.getString("Ssl", "").equals("")) {
                            prefs.edit().putInt("", 3).commit();
                        }
                    }
                }

                if (prefs.getBoolean("no_dialog_password", true)) {
                    prefs.edit().putString("bb", "bb").commit();
                }

                // Tears down any running or pending session before the wake lock is taken, so the
                // teardown cannot release the new lock.
                if (reconnectInProgress || stopRequested || reconnecting || authenticated || authFailed) {
                    stopTunnel();
                }
                // A partial wake lock keeps the CPU running with the screen off, so the tunnel
                // threads keep working; it is held until STOP, or until stopTunnel runs with
                // authFailed set.
                acquireWakeLock();
                notifyListeners();
                // The shared flag is set before any connection attempt, and listeners were
                // notified just before that from the main handler.
                connected = true;

                if (legacyMode) {
                    pendingRestart = false;
                }
                showNotification(getTunnelLabel());
                // Logs the local IP, tunnel type and option states before the connection starts.
                logTunnelInfo();

                // Both branches call startTunnel; legacy mode only changes what startTunnel does
                // inside.
                if (legacyMode) {
                    startTunnel();
                } else {
                    startTunnel();
                }
                break;
        }
        return START_STICKY;
    }

    /**
     * Answers keyboard-interactive prompts: each prompt whose lowercase text contains "password"
     * gets the configured password, and every other position is left null. It reads prompt[0] to
     * prompt[numPrompts-1], so the prompt array must hold at least numPrompts entries; with zero
     * prompts it returns an empty array.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
        String[] responses = new String[numPrompts];
        for (int c = 0; c < numPrompts; c++) {
            if (prompt[c].toLowerCase().contains("password")) {
                responses[c] = config.getPassword();
            }
        }
        return responses;
    }

    /**
     * Returns true when an interface name matches one of the listed substrings, such as "ppp" in
     * "ppp0". name is updated only for interfaces that are up, so an interface that is down is
     * tested against the last name recorded from an interface that was up. A SocketException while
     * listing interfaces is printed, and the method then returns false.
     */
    public boolean hasVpnInterface() {

        /**
         * get system network interface list, noted! the interface
         * does't meaning a physical network adapter
         */
        ArrayList<NetworkInterface> nifs;

        try {
            String name = "";
            nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                if (nif.isUp()) {
                    name = nif.getName();
                }
                if (name.contains("") ||
                        name.contains("") ||
                        name.contains("") ||
                        name.contains("ppp") ||
                        name.contains("")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Creates the SSH connection with the proxy data chosen by mode, legacy flag and remote host,
     * then connects, authenticates once and opens the port forwarders. It returns true only when
     * authentication completes and startPortForwarders succeeds; connectAsync uses the result to
     * report success or to decide between stopping and reconnecting.
     */
    public boolean connectSsh() {
        if (config.getRemoteHost().equals("")) {
            connectPort = config.getPort();
        } else {
            if (config.getPort().equals("")) {
                connectPort = config.getFallbackPort();
            } else {
                connectPort = config.getPort();
            }
        }

        try {
            // When the payload contains the method list prefixed with ACL, and the remote host
            // passes its check, the connection targets the remote host, and in mode 0 it goes
            // through HttpProxyCustom aimed at the configured host and port.
            if (config.getRemoteHost().equals("") && config.getPayload().contains("ACL CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND")) {
                connection = new Connection(config.getRemoteHost(), Integer.parseInt(connectPort));
                if (prefs.getInt("", 0) == 0) {
                    try {
                        HttpProxyCustom proxy = new HttpProxyCustom(config.getHost(), Integer.parseInt(config.getPort()), null, null, config.getPayload(), false, this);
                        connection.setProxyData(proxy);
                    } catch (Exception e) {
                        log("Proxy Error: " + e.getMessage());
                    }
                }
            } else {
                if (prefs.getInt("", 0) == 0) {
                    try {
                        if (legacyMode) {
                            connection = new Connection(connectHost, Integer.parseInt(connectPort));
                            applyProxyData();
                        } else {
                            // Outside legacy mode, a remote host equal to the literal "127.0.0."
                            // connects with applyProxyData; any other value points the connection
                            // at the local injector listener on proxyPort, which injectRunnable
                            // must already have bound.
                            if (config.getRemoteHost().equals("127.0.0.")) {
                                connection = new Connection(connectHost, Integer.parseInt(connectPort));
                                applyProxyData();
                            } else {
                                // HTTPProxyData makes the library send an HTTP CONNECT to the
                                // given proxy host and port before the SSH handshake.
                                proxyData = new HTTPProxyData("", proxyPort);
                                connection = new Connection(connectHost, Integer.parseInt(connectPort));
                                if (proxyData != null) {
                                    connection.setProxyData(proxyData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log("Proxy Error: " + e.getMessage());
                    }
                } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                    try {
                        if (legacyMode) {
                            if (prefs.getString("Ssl", "").equals("")) {
                                // In legacy mode the mode preference is rewritten to 1 when the
                                // Ssl preference passes its check, and this stored value persists
                                // for later reads.
                                prefs.edit().putInt("", 1).commit();
                            }

                            connection = new Connection(connectHost, Integer.parseInt(connectPort));
                            applyReplaceProxyData();
                        } else {
                            if (config.getRemoteHost().equals("127.0.0.")) {
                                connection = new Connection(connectHost, Integer.parseInt(connectPort));
                                applyReplaceProxyData();
                            } else {
                                proxyData = new HTTPProxyData("", proxyPort);
                                // This constructor also receives the TLS configuration, alongside
                                // the injector proxy data set just below.
                                connection = new Connection(connectHost, Integer.parseInt(connectPort), config.getTlsConfig());

                                if (proxyData != null) {
                                    connection.setProxyData(proxyData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log("Proxy Error: " + e.getMessage());
                    }
                } else {
                    // Any other mode, such as 2 or 4, connects to connectHost and chooses the
                    // proxy helper by the replace preference.
                    connection = new Connection(connectHost, Integer.parseInt(connectPort));
                    if (prefs.getString("replace", "").equals("")) {
                        applyProxyData();
                    } else {
                        applyReplaceProxyData();
                    }
                }

            }
        } catch (Exception e) {
            // Any failure while building the connection, such as a non-numeric port, returns false
            // without a log line.
            return false;
        }

        try {
            // ConnectionLogger receives connectionLost callbacks from the library and routes them
            // to reconnect or stopTunnel.
            connection.addConnectionMonitor(new ConnectionLogger());
            // ConnectivityManager.getDefaultProxy exists from API 23, so the system proxy is only
            // inspected and logged on Android M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                ProxyInfo proxyInfo = connectivityManager.getDefaultProxy();

                if (proxyInfo != null) {
                    log("<b>Proxy:</b> " + String.format("", proxyInfo.getHost(), proxyInfo.getPort()));
                }
            }

            // Compression and TCP_NODELAY follow user preferences, with both off when the
            // preferences are unset.
            connection.setCompression(prefs.getBoolean("data_compression", false));
            connection.setTCPNoDelay(prefs.getBoolean("tcpnodepay", false));

            // HostKeyVerifier accepts the server key after logging it; 20000 ms bounds the TCP
            // connect and 30000 ms bounds the key exchange.
            connection.connect(new HostKeyVerifier(), 20000, 30000);
            // running is set before authentication so the ping monitor can start once connectAsync
            // sees success.
            running = true;

            int c = 0;
            // With c starting at 0 and the bound c < 1, the loop makes at most one authentication
            // attempt, followed by a one-second pause.
            while (!connection.isAuthenticationComplete() && c < 1) {
                c++;
                authenticate();
                Thread.sleep(1000);
            }

            // On success the aa marker is cleared for modes 0, 1 and 3, and the result of opening
            // the forwarders becomes the return value.
            if (connection.isAuthenticationComplete()) {
                if (prefs.getInt("", 0) == 0) {
                    prefs.edit().putString("aa", "").commit();
                } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                    prefs.edit().putString("aa", "").commit();
                }
                return startPortForwarders();
            } else {

                // With no_dialog_password set, failure returns false without setting authFailed,
                // so connectAsync goes on to reconnect; otherwise authFailed is set and
                // connectAsync stops the tunnel instead.
                if (prefs.getBoolean("no_dialog_password", true)) {
                    log("AGUARDE - TENTANDO RECONECTAR NOVAMENTE \nVERIFIQUE SEU ACESSO COM O SEU MASTER");
                    return false;
                } else {
                    prefs.edit().putString("fail", "").commit();
                    updateStatus("Autenticação falhou");
                    updateStatus("senha inválida");
                    log("Não é possível autenticar - senha inválida");
                    authFailed = true;
                }

                // Sets aa for modes 0 and 3; the STOP action checks for this value.
                prefs.edit().putString("ativado", "").commit();
                if (prefs.getInt("", 0) == 0) {
                    prefs.edit().putString("aa", "aa").commit();
                } else if (prefs.getInt("", 0) == 3) {
                    prefs.edit().putString("aa", "aa").commit();
                }
                if (config.getRemoteHost().equals("")) {
                    stopDnsttService();
                }
                return false;
            }
        } catch (Exception e) {
            // Connect timeouts, refused connections and handshake errors end up here; they are
            // logged and the method returns false.
            log(e.toString());
        }

        return false;
    }

    /**
     * 检查网络是否可用
     *
     * @return 如果网络可用返回true，否则false
     */
    public boolean isNetworkAvailable() {
        // A null result from getActiveNetworkInfo means there is no default network; any non-null
        // result counts as available, without checking whether it is connected.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null) {
            if (this.lastError == null) {
                this.lastError = "falhou";
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the teardown on a new thread so closing sockets and the SSH connection never blocks the
     * main thread. The order is: close the SSH side, close the local listener, hide the
     * notification, stop the service, clear running, stop the VPN, then post the disconnected
     * status.
     */
    void shutdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnectAll();
                if (prefs.getInt("", 0) == 0) {
                    closeLocalProxy();
                } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                    closeLocalProxy();
                }
                hideNotification();
                stopSelf();
                running = false;
                toggleVpnService(false);
                statusHandler.sendEmptyMessage(2);
            }
        }).start();
    }

    /**
     * Message 1 posts the connecting status and, unless the mode is 3, starts connectAsync; in
     * mode 3 only the status is posted here. Any other message value tears down on a new thread:
     * legacy mode uses disconnectSsh, which leaves the local listener open, and other modes use
     * disconnectAll, which also closes it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler commandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (legacyMode) {
                            disconnectSsh();
                        } else {
                            disconnectAll();
                        }
                    }
                }).start();
            } else {
                statusHandler.sendEmptyMessage(3);
                if (prefs.getInt("", 0) != 3) {
                    connectAsync();
                }
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setNotificationCategory(Notification.Builder nb, String category) {
        // Category and setLocalOnly were added in API 21; local-only keeps the notification from
        // being bridged to other devices.
        nb.setCategory(category);
        nb.setLocalOnly(true);
    }

    /**
     * synchronized on the service, together with disconnectSsh, so two teardown threads never
     * close the same objects at the same time. Each forwarder is closed in its own try, so a
     * failure in one does not skip the rest; this differs from disconnectSsh only by the final
     * closeLocalProxy.
     */
    private synchronized void disconnectAll() {
        try {
            if (dynamicForwarder != null) {
                dynamicForwarder.close();
                dynamicForwarder = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (localForwarder != null) {
                localForwarder.close();
                localForwarder = null;
            }
        } catch (Exception ignored) {
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
        closeLocalProxy();
    }

    /**
     * Closes the forwarders, the SSH connection and the ping thread but keeps the local listener
     * and httpForwarder, which legacy mode does not rely on.
     */
    private synchronized void disconnectSsh() {
        try {
            if (dynamicForwarder != null) {
                dynamicForwarder.close();
                dynamicForwarder = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (localForwarder != null) {
                localForwarder.close();
                localForwarder = null;
            }
        } catch (Exception ignored) {
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }
    }

    /**
     * Runs connectSsh on a worker thread because it blocks on the network. On success it posts the
     * connected status, starts the VPN only when the boolean preference is false (status message 1
     * handles the true case), starts a ping every 3 seconds and a thread that logs the first ping
     * result. On failure it chooses between stopTunnel and reconnect from authFailed and the bb
     * preference.
     */
    private void connectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                statusHandler.sendEmptyMessage(3);
                if (connectSsh()) {
                    log("<b>Conectado");
                    statusHandler.sendEmptyMessage(1);
                    if (prefs.getBoolean("", true)) {
                        log("Keep ServiceVPN ON");
                    } else {
                        toggleVpnService(true);
                        log("Keep ServiceVPN OFF");
                    }
                    try {
                        startPingMonitor(3);
                    } catch (Exception ignored) {
                    }
                    // Polls once a second while running; it breaks after logging the first
                    // positive ping, or when interrupted.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (running) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                                if (pingMs > 0) {
                                    log(String.format("Ping : %d ms", pingMs));
                                    break;
                                }
                            }
                        }
                    }).start();
                } else {
                    // Legacy failures leave the proxy side as it is; other modes release the
                    // injector through stopProxy before deciding what to do next.
                    if (legacyMode) {
                        // O erro ocorreu no MODO LEGADO
                    } else {
                        stopProxy();
                    }
                    if (prefs.getBoolean("", true)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        if (authFailed) {
                            stopTunnel();
                        } else {
                            reconnect();
                        }
                    } else if (prefs.getBoolean("no_dialog_password", true)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        // With no_dialog_password set, a bb value reset by STOP or by an "Illegal
                        // packet size" loss turns this failure into a stop instead of a retry.
                        if (prefs.getString("bb", "").equals("")) {
                            stopTunnel();
                        } else {
                            if (authFailed) {
                                stopTunnel();
                            } else {
                                reconnect();
                            }
                        }
                    } else {
                        if (authFailed) {
                            stopTunnel();
                        } else {
                            reconnect();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Legacy mode posts a disconnect, removes the notification, stops the VPN, posts status 2 and
     * stops the service on the calling thread. Other modes do the same through stopProxy and then
     * shutdown, which repeats the teardown on another thread and stops the service. The wake lock
     * is released here only when authFailed is set.
     */
    public void stopTunnel() {
        if (authFailed) releaseWakeLock();
        if (legacyMode) {
            pendingRestart = true;
            requestDisconnect();
            cancelNotification();
            hideNotification();
            running = false;
            toggleVpnService(false);
            statusHandler.sendEmptyMessage(2);
            stopSelf();
        } else {
            stopProxy();
            cancelNotification();
            running = false;
            statusHandler.sendEmptyMessage(2);
            toggleVpnService(false);
            shutdown();
        }
    }

    /**
     * Releases any earlier lock first so at most one lock from this service is held; acquire
     * without a timeout keeps it until releaseWakeLock is called.
     */
    private void acquireWakeLock() {
        try {
            releaseWakeLock();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::SOCKS");
            wakeLock.acquire();
        } catch (Exception e) {
            // Failures, such as a missing wake lock permission, are ignored and the tunnel starts
            // without a lock.
            e.getMessage();
        }

    }

    /**
     * stopForeground(true) leaves the foreground state and removes the notification; the service
     * itself keeps running until stopSelf.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        stopForeground(true);
    }

    private void logTunnelInfo() {
        // init must run before getLocalIp is read.
        ServerConfigFetcher.init(true);
        log(String.format("Local IP: %s", ServerConfigFetcher.getLocalIp()));
        log("<b>Tipo de tunnel </b>" + getTunnelType());

        // Show some information
        log("Listando configuração");
        log("Iniciando serviço de Tunnel");

        // These log lines read the preferences with default true, while connectSsh applies them
        // with default false.
        if (prefs.getBoolean("data_compression", true)) {
            log("Compressão SSH ativada");
        } else {
            log("Compressão SSH desativada");
        }

        if (prefs.getBoolean("tcpnodepay", true)) {
            log("TCP NO DELAY ativado");
        } else {
            log("TCP NO DELAY desativado");
        }
    }

    /**
     * Builds the log label for the mode preference: 0 gives HTTP Proxy, 1 and 3 give TLS/SSL,
     * PAYLOAD/SSL or SLOWDNS according to the Ssl preference and the remote host, 2 gives Direct
     * SSH or SLOWDNS, 4 gives PAYLOAD/SSL, and any other mode gives an empty string. When the Info
     * preference contains "Custom Payload", "(Custom Tweak)" is appended; for example, mode 0
     * gives "HTTP Proxy ➔ SSH (Custom Tweak)".
     */
    private String getTunnelType() {
        String type = "";
        String tweak = "";

        if (prefs.getString("Info", "").contains("Custom Payload")) {
            tweak = "(Custom Tweak)";
        }

        if (prefs.getInt("", 0) == 0) {
            type = "HTTP Proxy ➔ SSH " + tweak;
        } else if (prefs.getInt("", 0) == 1 || prefs.getInt("", 0) == 3) {
            if (prefs.getInt("", 0) == 3) {
                if (prefs.getString("Ssl", "").equals("")) {
                    if (config.getRemoteHost().equals("")) {
                        type = "SLOWDNS " + tweak;
                    } else {
                        type = "TLS/SSL ➔ SSH " + tweak;
                    }
                } else {
                    if (config.getRemoteHost().equals("")) {
                        type = "SLOWDNS " + tweak;
                    } else {
                        type = "PAYLOAD/SSL ➔ SSH " + tweak;
                    }
                }
            } else {
                if (config.getRemoteHost().equals("")) {
                    type = "SLOWDNS " + tweak;
                } else {
                    type = "TLS/SSL ➔ SSH " + tweak;
                }
            }
        } else if (prefs.getInt("", 0) == 2) {
            if (config.getRemoteHost().equals("")) {
                type = "SLOWDNS " + tweak;
            } else {
                type = "Direct SSH " + tweak;
            }
        } else if (prefs.getInt("", 0) == 4) {
            type = "PAYLOAD/SSL ➔ SSH " + tweak;
        }
        return type;
    }

    /**
     * Same mapping as getTunnelType without the tweak suffix or the Ssl distinction; mode 1 gives
     * TLS/SSL, mode 3 PAYLOAD/SSL, and mode 4 an empty label.
     */
    private String getTunnelLabel() {
        String label = "";
        if (prefs.getInt("", 0) == 0) {
            label = "HTTP Proxy ➔ SSH ";
        } else if (prefs.getInt("", 0) == 1 || prefs.getInt("", 0) == 3) {
            if (prefs.getInt("", 0) == 3) {
                if (config.getRemoteHost().equals("")) {
                    label = "SLOWDNS ";
                } else {
                    label = "PAYLOAD/SSL ➔ SSH ";
                }
            } else {
                if (config.getRemoteHost().equals("")) {
                    label = "SLOWDNS ";
                } else {
                    label = "TLS/SSL ➔ SSH ";
                }
            }
        } else if (prefs.getInt("", 0) == 2) {
            if (config.getRemoteHost().equals("")) {
                label = "SLOWDNS ";
            } else {
                label = "Direct SSH ";
            }
        }
        return label;
    }

    /**
     * Builds the notification builder once and makes the service a foreground service. Later
     * status changes go through updateNotification, which needs this builder to exist. Nothing is
     * built while show_notification is false.
     */
    private void showNotification(String message) {
        if (uiPrefs.getBoolean("show_notification", true)) {
            if (notificationBuilder == null) {
                // Notification with SSH status going on
                PendingIntent pendingNotificationIntent;

                // From Android 12 (API 31) a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is used there and FLAG_UPDATE_CURRENT on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingNotificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                }
                notificationBuilder = NotificationFactory.create(this, notificationManager, false, false, notificationServiceId, notificationChannelId, notificationChannelName, notificationChannelDescription);

                notificationBuilder.setContentIntent(pendingNotificationIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    notificationBuilder.setSmallIcon(R.drawable.ic_connection_icon);
                    notificationBuilder.setColor(Color.TRANSPARENT);
                } else {
                    notificationBuilder.setSmallIcon(R.drawable.ic_connection_icon);
                }


                // Ongoing keeps the notification from being swiped away, and setWhen gives the
                // start time for the chronometer enabled in setNotificationPriority.
                notificationBuilder.setContentTitle(getString(R.string.app_name)).setContentText("STATUS: erro na payload").setAutoCancel(true).setOngoing(true).setWhen(new Date().getTime());

                setNotificationPriority(priorityMedium, notificationBuilder);
                setNotificationCategory(notificationBuilder, "service");

                notificationManager.notify(notificationId, notificationBuilder.getNotification());
                // startForeground promotes the service so the system is less likely to stop it
                // while the tunnel runs.
                startForeground(notificationId, notificationBuilder.getNotification());
            }
        }
    }

    /**
     * Looks up setPriority and setUsesChronometer by reflection, so a missing method is logged
     * instead of failing at class load; a priority of 0 skips both calls. priorityMedium is 2, the
     * value of Notification.PRIORITY_MAX.
     */
    private void setNotificationPriority(int priority, Notification.Builder src) {
        if (priority != 0) {
            try {
                src.getClass().getMethod("setPriority", int.class).invoke(src, priority);
                src.getClass().getMethod("setUsesChronometer", boolean.class).invoke(src, Boolean.TRUE);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Clears the previous session (only the SSH side in legacy mode; the sockets, threads,
     * forwarders and connection otherwise), returns if authFailed, and then starts the connection.
     * With the boolean preference set, the VPN is started first and vpnStarted recorded. The
     * connection then starts either at once through commandHandler message 1 or through a new
     * injector thread, which posts message 1 after binding its port.
     */
    private void startTunnel() {

        if (legacyMode) {
            disconnectSsh();
        }

        // Reconnect logic
        if (!legacyMode) {
            try {
                if (upstreamThread != null) {
                    upstreamThread.interrupt();
                    upstreamThread = null;
                }
                if (downstreamThread != null) {
                    downstreamThread.interrupt();
                    downstreamThread = null;
                }
                if (localServer != null) {
                    localServer.close();
                    localServer = null;
                }
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
                if (tunnelSocket != null) {
                    tunnelSocket.close();
                    tunnelSocket = null;
                }
                if (dynamicForwarder != null) {
                    dynamicForwarder.close();
                    dynamicForwarder = null;
                }
                if (monitorThread != null) {
                    monitorThread.interrupt();
                    monitorThread = null;
                }
                if (httpForwarder != null) {
                    httpForwarder.close();
                    httpForwarder = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception ignored) {
                // Any close failure skips the remaining closes in this block and sets the
                // interrupt flag on the calling thread, so a later sleep on that thread throws
                // InterruptedException at once.
                Thread.currentThread().interrupt();
            }
        }
        // END Reconnect logic

        if (authFailed) {
            return;
        }
        if (!legacyMode) {
            if (prefs.getInt("", 0) == 1) {
                if (prefs.getString("Ssl", "").contains("CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND")) {
                    prefs.edit().putInt("", 3).commit();
                } else if (prefs.getString("Ssl", "").equals("")) {
                    prefs.edit().putInt("", 3).commit();
                }
            }
        }

        if (prefs.getBoolean("", true)) {
            toggleVpnService(true);
            vpnStarted = true;
            // In this branch mode 1 falls through to the direct connect, while in the else branch
            // below mode 1 is grouped with 3 and uses the injector.
            if (prefs.getInt("", 0) == 0) {
                if (config.getRemoteHost().equals("127.0.0.")) {
                    commandHandler.sendEmptyMessage(1);
                } else {
                    if (!legacyMode) {
                        if (config.getRemoteHost().equals("127.0.0.")) {
                            commandHandler.sendEmptyMessage(1);
                        } else {
                            // The old injector thread is interrupted and replaced; its listener
                            // was already closed above, which ends its accept loop.
                            if (injectThread != null) injectThread.interrupt();
                            injectThread = new Thread(injectRunnable, "mInjectThread");
                            injectThread.start();
                        }
                    } else {
                        commandHandler.sendEmptyMessage(1);
                    }
                }
            } else if (prefs.getInt("", 0) == 3) {
                if (!legacyMode) {
                    if (config.getRemoteHost().equals("127.0.0.")) {
                        commandHandler.sendEmptyMessage(1);
                    } else {
                        if (injectThread != null) injectThread.interrupt();
                        injectThread = new Thread(injectRunnable, "mInjectThread");
                        injectThread.start();
                    }
                } else {
                    commandHandler.sendEmptyMessage(1);
                }
            } else {
                commandHandler.sendEmptyMessage(1);
            }
        } else {
            if (prefs.getInt("", 0) == 0) {
                if (!legacyMode) {
                    if (config.getRemoteHost().equals("127.0.0.")) {
                        commandHandler.sendEmptyMessage(1);
                    } else {
                        if (injectThread != null) injectThread.interrupt();
                        injectThread = new Thread(injectRunnable, "mInjectThread");
                        injectThread.start();
                    }
                } else {
                    commandHandler.sendEmptyMessage(1);
                }
            } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                if (!legacyMode) {
                    if (config.getRemoteHost().equals("127.0.0.")) {
                        commandHandler.sendEmptyMessage(1);
                    } else {
                        if (injectThread != null) injectThread.interrupt();
                        injectThread = new Thread(injectRunnable, "mInjectThread");
                        injectThread.start();
                    }
                } else {
                    commandHandler.sendEmptyMessage(1);
                }
            } else {
                commandHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Like startTunnel but without touching the VPN and without the legacy disconnectSsh;
     * reconnect loops call it after they have handled the VPN themselves. Outside legacy mode, the
     * remote host literal gives a direct connect, modes 0, 1 and 3 start the injector, and any
     * other mode starts nothing.
     */
    private void resumeTunnel() {

        // Reconnect logic
        if (!legacyMode) {
            try {
                if (upstreamThread != null) {
                    upstreamThread.interrupt();
                    upstreamThread = null;

                }

                if (downstreamThread != null) {
                    downstreamThread.interrupt();
                    downstreamThread = null;
                }

                if (localServer != null) {
                    localServer.close();
                    localServer = null;
                }

                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }

                if (tunnelSocket != null) {
                    tunnelSocket.close();
                    tunnelSocket = null;
                }

                if (dynamicForwarder != null) {
                    dynamicForwarder.close();
                    dynamicForwarder = null;
                }

                if (monitorThread != null) {
                    monitorThread.interrupt();
                    monitorThread = null;
                }

                if (httpForwarder != null) {
                    httpForwarder.close();
                    httpForwarder = null;
                }

                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // END Reconnect logic

        if (authFailed) {
            return;
        }
        if (!legacyMode) {
            if (prefs.getInt("", 0) == 1) {
                // This check looks for the method list prefixed with ACL, while startTunnel and
                // onStartCommand look for it without the prefix.
                if (prefs.getString("Ssl", "").contains("ACL CONNECT PUT POST MOVE DELETE GET HEAD TRACE OPTIONS PATCH PROPPATCH PROPIND")) {
                    prefs.edit().putInt("", 3).commit();
                } else if (prefs.getString("Ssl", "").equals("")) {
                    prefs.edit().putInt("", 3).commit();
                }
            }
        }
        if (!legacyMode) {
            if (config.getRemoteHost().equals("127.0.0.")) {
                commandHandler.sendEmptyMessage(1);
            } else {
                if (prefs.getInt("", 0) == 0) {
                    if (injectThread != null) injectThread.interrupt();
                    injectThread = new Thread(injectRunnable, "mInjectThread");
                    injectThread.start();
                } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                    if (injectThread != null) injectThread.interrupt();
                    injectThread = new Thread(injectRunnable, "mInjectThread");
                    injectThread.start();
                }
            }
        } else {
            commandHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs on a new thread; STOP_FOREGROUND_DETACH leaves foreground state while keeping the
     * notification, which the cancel call then removes. Nothing happens when show_notification is
     * false or no builder exists.
     */
    private void hideNotification() {
        if (uiPrefs.getBoolean("show_notification", true)) {
            if (notificationBuilder != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            stopForeground(STOP_FOREGROUND_DETACH);
                        } else {
                            stopForeground(false);
                        }

                        notificationManager.cancel(notificationId);
                    }
                }).start();
            }
        }
    }

    /**
     * Legacy mode posts a disconnect or closes the injector for modes 0, 1 and 3, depending on the
     * remote host check; other modes always post disconnect message 0, which commandHandler turns
     * into disconnectAll on a worker thread.
     */
    private void stopProxy() {
        if (legacyMode) {
            if (config.getRemoteHost().equals("")) {
                commandHandler.sendEmptyMessage(0);
            } else {
                if (prefs.getInt("", 0) == 0) {
                    closeInjector();
                } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
                    closeInjector();
                }
            }
        } else {
            commandHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Message 0 is any value other than 1, so commandHandler treats it as a teardown request.
     */
    private void requestDisconnect() {
        commandHandler.sendEmptyMessage(0);
    }

    /**
     * Logs the host key fingerprint and algorithm and returns true for every key, with no
     * known-hosts check.
     */
    public class HostKeyVerifier implements ServerHostKeyVerifier {

        @Override
        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
            log("Host Fingerprint: " + KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey));
            log("Using Algorithm: " + serverHostKeyAlgorithm);
            return true;
        }
    }

    /**
     * Posted to the main thread so listeners can touch UI; iterating a ConcurrentHashMap does not
     * throw if addListener runs at the same time.
     */
    private void notifyListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusListener, Object> entry : listeners.entrySet()) {
                    entry.getKey().onRefresh();
                }
            }
        });
    }

    /**
     * Mode 0 and modes 1 and 3 run identical teardown, and other modes do nothing. Closing
     * localServer makes accept throw and ends injectRunnable's loop; the injector thread is
     * interrupted but its reference is kept, and later starts interrupt and replace it.
     */
    void closeInjector() {
        if (prefs.getInt("", 0) == 0) {
            try {
                if (upstreamThread != null) {
                    upstreamThread.interrupt();
                    upstreamThread = null;
                }

                if (downstreamThread != null) {
                    downstreamThread.interrupt();
                    downstreamThread = null;
                }
                if (localServer != null) {
                    localServer.close();
                    localServer = null;
                }
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
                if (tunnelSocket != null) {
                    tunnelSocket.close();
                    tunnelSocket = null;
                }
                if (injectThread != null) injectThread.interrupt();
            } catch (Exception ignored) {
            }
        } else if (prefs.getInt("", 0) == 3 || prefs.getInt("", 0) == 1) {
            try {
                if (upstreamThread != null) {
                    upstreamThread.interrupt();
                    upstreamThread = null;
                }

                if (downstreamThread != null) {
                    downstreamThread.interrupt();
                    downstreamThread = null;
                }
                if (localServer != null) {
                    localServer.close();
                    localServer = null;
                }
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
                if (tunnelSocket != null) {
                    tunnelSocket.close();
                    tunnelSocket = null;
                }
                if (injectThread != null) injectThread.interrupt();
            } catch (Exception ignored) {
            }
        }

    }

    class ConnectionLogger implements ConnectionMonitor {

        /**
         * Ignores loss while a reconnect or stop is already underway, and for the listed messages
         * (failure during connect, closing on user request, connect timeout), which other paths
         * already handle. "Illegal packet size" resets bb and, with the boolean preference set,
         * marks authFailed, so the next decisions stop instead of retrying. Any other reason
         * reconnects, and a null reason stops the tunnel.
         */
        @Override
        public void connectionLost(Throwable reason) {
            if (reconnectInProgress || stopRequested || reconnecting || authFailed) {
                return;
            }
            if (reason != null) {
                // String.valueOf turns a null message into "null", so the contains checks never
                // fail on a null message.
                if (String.valueOf(reason.getMessage()).contains("There was a problem during connect")) {
                    return;
                }
                if (String.valueOf(reason.getMessage()).contains("Closed due to user request")) {
                    return;
                }

                if (String.valueOf(reason.getMessage()).contains("The connect timeout expired")) {
                    return;
                }

                if (String.valueOf(reason.getMessage()).contains("Illegal packet size")) {
                    prefs.edit().putString("bb", "").commit();
                    if (prefs.getBoolean("", true)) {
                        authFailed = true;
                    }
                    return;
                }
                reconnect();
            } else {
                stopTunnel();
            }

        }

        /**
         * Only info messages of type 101 are logged, with line breaks removed.
         */
        @Override
        public void onReceiveInfo(int type, String msg) {
            if (type == 101) {
                log("<b>Mensagem Servidor : </b><br>" + msg.replace("\n", ""));
            }
        }
    }

    /**
     * Refuses to start unless connectSsh has set running. The thread loops over pingOnce while
     * running and ends when pingOnce throws InterruptedException.
     */
    private void startPingMonitor(int secs) throws Exception {
        if (!running)
            throw new Exception();

        monitorThread = new Thread() {
            @Override
            public void run() {
                while (running) {
                    try {
                        pingOnce();
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            }

            // Private synchronized method to perform
            // the ping and wait.
            private synchronized void pingOnce() throws InterruptedException {
                // A null connection is turned into InterruptedException so the loop ends once
                // teardown has cleared the connection; other ping failures are ignored and the
                // loop continues.
                try {
                    Connection conn = connection;
                    if (conn != null) {
                        long d = conn.ping();
                        // Only the first ping time is kept, which is the value logged by
                        // connectAsync.
                        if (pingMs < 0) pingMs = d;
                    } else {
                        throw new InterruptedException();
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception ignored) {
                }
                // This method throws InterruptedException if the current
                //	Thread is interrupted while sleeping.
                if (secs == 0)
                    return;
                else if (secs > 0) {
                    Thread.sleep(secs * 1000);
                } else {
                    throw new InterruptedException();
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Replaces each [random=a;b;c] token with one element picked at random; for example,
     * "h[random=x;y]" becomes "hx" or "hy". Identical tokens all receive the same pick, because
     * String.replace changes every occurrence of the matched text. split drops trailing empty
     * strings, so "[random=a;]" always yields "a".
     */
    public static String applyRandom(String inp) {

        Pattern pattern = Pattern.compile("\\[random=(.*?)\\]");
        Matcher matcher = pattern.matcher(inp);

        while (matcher.find()) {
            String rawString = matcher.group(1);
            String[] elements = rawString.split(";");

            if (elements.length <= 0) {
                continue;
            }

            int index = new Random().nextInt(elements.length);
            index = index >= elements.length || index < 0 ? 0 : index;
            String element = elements[index];
            inp = inp.replace(matcher.group(0), element);
        }
        return inp;
    }

    /**
     * Replaces each [rotate=...] token with the next element in turn for its position, wrapping to
     * the first element after the last. For "s[rotate=a;b]" successive calls give "sa", "sb", then
     * "sa" again. Changing the input string restarts every position at its first element.
     */
    public static String applyRotate(String inp) {
        Pattern pattern = Pattern.compile("\\[rotate=(.*?)\\]");
        Matcher matcher = pattern.matcher(inp);

        if (!lastPayload.equals(inp)) {
            resetRotation();
            lastPayload = inp;
        }

        int index = 0;
        while (matcher.find()) {
            String rawString = matcher.group(1);
            String[] elements = rawString.split(";");

            if (elements.length <= 0) {
                continue;
            }

            int rotateIndex;

            // A position seen for the first time, or one whose next index would run past the end,
            // starts again at element 0.
            if (!rotateIndices.containsKey(index) || rotateIndices.get(index) + 1 >= elements.length) {
                rotateIndex = 0;
            } else {
                rotateIndex = rotateIndices.get(index) + 1;
            }

            String element = elements[rotateIndex];
            inp = inp.replace(matcher.group(0), element);
            // Stores the index just used so the next call on the same string continues from it.
            rotateIndices.put(index, rotateIndex);

            index++;
        }
        return inp;
    }

    /**
     * Clears every stored position, so the next applyRotate call starts each token at its first
     * element.
     */
    public static void resetRotation() {
        rotateIndices.clear();
    }

    /**
     * Uses the reconnect mode cached in onCreate; "modo2" and any unexpected value both lead to
     * reconnectModeTwo.
     */
    private void reconnect() {
        if (reconnectMode.equals("modo1")) {
            reconnectModeOne();
        } else if (reconnectMode.equals("modo2")) {
            reconnectModeTwo();
        } else {
            // Default to modo2 if the value is invalid
            reconnectModeTwo();
        }
    }

    /**
     * Opens local port 8053 forwarded over SSH to the ping_server host on port 80, and a SOCKS
     * listener on local port 1080. Any failure is logged and returns false, which makes connectSsh
     * report failure; a forwarder opened before the failure stays open until the next teardown.
     */
    private boolean startPortForwarders() {

        try {
            localForwarder = connection.createLocalPortForwarder(8053, uiPrefs.getString("ping_server", "clients3.google.com"), 80);
            dynamicForwarder = connection.createDynamicPortForwarder(1080);
            log("Forward Successo");
        } catch (Exception e) {
            log(e.toString());
            return false;
        }
        return true;
    }

    /**
     * 处理网络波动
     * 该方法是在服务连接中断时被调用，用于处理网络波动等情况。
     * 主要逻辑包括：检查是否需要进行重连，关闭VPN服务，停止相关线程，然后尝试重新连接。
     */
    private void reconnectModeTwo() {
        // Returns at once after an authentication failure or when another reconnect or a stop is
        // active. A network-loss case with the modo2 preference, the boolean preference false, no
        // active network and a VPN interface up hands off once to restartAfterNetworkLoss.
        // Otherwise it tears down part of the session, waits one second, then loops until a usable
        // network appears and reconnects once through resumeTunnel or waitAndReconnect.
        if (authFailed) {
            return;
        }

        if (reconnectInProgress || stopRequested || reconnecting) {
            return; // Evita interferência enquanto uma reconexão já está em andamento
        }
        // Reads the modoreconnect preference afresh, while reconnect used the value cached in
        // onCreate.
        if (prefs.getString("modoreconnect", "").equals("modo2") && !prefs.getBoolean("", true) && !authFailed && !isNetworkAvailable() && hasVpnInterface()) {
            // pendingRestart guards the hand-off so a second loss event does not start a second
            // restartAfterNetworkLoss.
            if (!pendingRestart) {
                pendingRestart = true;
                restartAfterNetworkLoss();
            }
            return;
        } else if (legacyMode) {
            if (!prefs.getBoolean("", true)) {
                if (hasVpnInterface()) {
                    if (monitorThread != null) {
                        monitorThread.interrupt();
                        monitorThread = null;
                        closeInjector();
                        closeLocalProxy();
                    }
                    toggleVpnService(false);
                    connected = false;
                }
            } else {
                if (running) {
                    stopProxy();
                }
            }
        } else {
            if (hasVpnInterface()) {
                if (!prefs.getBoolean("", true)) {
                    if (monitorThread != null) {
                        monitorThread.interrupt();
                        monitorThread = null;
                        closeInjector();
                        closeLocalProxy();
                    }
                }
            }
        }
        if (legacyMode) {
            reconnecting = true;
        } else {
            reconnecting = true;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            reconnecting = false;
            return;
        }
        while (!stopRequested) {
            int delay;
            // With a usable network one attempt is made and the method returns; while waiting, the
            // loop pauses delay × 300 ms, so 2 gives 600 ms, and after a failed attempt 3 gives
            // 900 ms.
            if (ServerConfigFetcher.hasUsableNetwork(this)) {
                delay = 3;
                reconnectInProgress = true;
                try {
                    if (prefs.getBoolean("", true)) {
                        log("<b>Reconectando...");
                        updateStatus("Reconectando");
                        updateNotification(R.drawable.ic_connection_icon, "Reconectando...");
                        // The two-second pause gives the torn-down connection time to close before
                        // the VPN and tunnel are started again.
                        if (prefs.getBoolean("", true)) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                reconnecting = false;
                                return;
                            }
                        }
                        if (prefs.getBoolean("", true)) {
                            prefs.edit().putString("fix", "sim").commit();
                            if (!vpnStarted) {
                                toggleVpnService(true);
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }

                        }
                        resumeTunnel(); // Chama o método PARA RECONECTAR!
                    } else {
                        waitAndReconnect(); // Chama o método PARA RECONECTAR!
                    }
                    reconnectInProgress = false;
                    reconnecting = false;
                    return;
                } catch (Exception e) {
                    reconnectInProgress = false;
                    reconnecting = false;
                    stopTunnel();
                    toggleVpnService(false);
                    reconnectInProgress = false;
                    reconnecting = false;
                }
            } else {
                // Network is unavailable or unusable
                if (prefs.getString("sshreconnect", "").equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                    prefs.edit().putString("sshreconnect", "").commit();
                }
                log("Aguardando rede utilizavel...");
                updateStatus("aguardando rede");
                updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede...");
                delay = 2;
            }
            try {
                Thread.sleep(delay * 300);
            } catch (InterruptedException e) {
                reconnecting = false;
                return;
            }
        }
        reconnecting = false;
    }

    /**
     * Closes the injector, ping thread and local listener, waits 100 ms, then loops until a usable
     * network appears. With the boolean preference set it clears the reconnect flags and
     * pendingRestart, waits 6 seconds, starts the VPN if needed and calls resumeTunnel; otherwise
     * it hands off to waitAndRequestReconnect. While the network is unusable it waits 600 ms
     * between checks.
     */
    private void restartAfterNetworkLoss() {
        if (authFailed) {
            return;
        }

        reconnecting = true;

        stopProxy();
        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
            closeInjector();
            closeLocalProxy();
        }

        if (localServer != null) {
            try {
                localServer.close();
            } catch (IOException ignored) {

            }
            localServer = null;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            reconnecting = false;
            return; // Não tenta novamente se for interrompido
        }

        while (!stopRequested) {
            int delay;
            if (ServerConfigFetcher.hasUsableNetwork(this)) {
                delay = 3;
                if (!authFailed) {
                    log("<b>Reconectando...");
                    updateStatus("Reconectando");
                    updateNotification(R.drawable.ic_connection_icon, "Reconectando...");
                }
                try {
                    if (prefs.getBoolean("", true)) {
                        // Flags are cleared before the 6-second pause, so a loss event during that
                        // pause can start another reconnect.
                        reconnectInProgress = false;
                        connected = false;
                        reconnecting = false;
                        pendingRestart = false;
                        try {
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            return; // Não tenta novamente se interrompido
                        }
                        if (prefs.getBoolean("", true)) {
                            prefs.edit().putString("fix", "sim").commit();
                            if (!vpnStarted) {
                                toggleVpnService(true);
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }

                        }
                        resumeTunnel(); // Chama o método PARA RECONECTAR!
                    } else {
                        waitAndRequestReconnect(); // Chama o método PARA RECONECTAR!
                    }
                    reconnecting = false;
                    return; // Saia do método
                } catch (Exception e) {
                    log("<b>Desconectado");
                    reconnectInProgress = false;
                }
            } else {
                // Network is down or unusable
                if (prefs.getString("sshreconnect", "").toString().equals(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(Base64.decode(new String(new char[]{}).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)).getBytes(), 0)))) {
                    prefs.edit().putString("sshreconnect", "").commit();
                }

                log("Aguardando rede utilizavel...");
                updateStatus("aguardando rede");
                updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede...");
                delay = 2;
            }
            try {
                Thread.sleep(delay * 300);
            } catch (InterruptedException e) {
                reconnecting = false;
                return;
            }
        }
        reconnecting = false;
        return;
    }

    /**
     * 处理网络波动
     * 该方法是在服务连接中断时被调用，用于处理网络波动等情况。
     * 主要逻辑包括：检查是否需要进行重连，关闭VPN服务，停止相关线程，然后尝试重新连接。
     */
    private void reconnectModeOne() {

        // Returns at once if a reconnect or stop is already active, marks reconnecting, then tears
        // down according to legacyMode and the VPN interface, marks the shared state disconnected
        // and waits one second. It then loops: with no usable network it waits 5 seconds, and with
        // one it rebuilds the tunnel through resumeTunnel, a fresh START intent, or startTunnel,
        // and returns. After a failed attempt the next try comes 3 seconds later.
        if (reconnectInProgress || stopRequested || reconnecting) {
            return; // Avoid interference while a reconnect is already in progress
        }
        reconnecting = true;

        if (legacyMode) {
            if (hasVpnInterface()) {
                if (!prefs.getBoolean("", true)) {
                    // In legacy mode stopTunnel also stops the service, so with a VPN interface
                    // and the boolean preference false the rest of this loop runs after the
                    // service has asked to stop.
                    stopTunnel();
                } else {
                    requestDisconnect();
                }
            } else {
                requestDisconnect();
            }
        } else {
            stopProxy();
        }
        if (!legacyMode) {
            if (hasVpnInterface()) {
                if (monitorThread != null) {
                    monitorThread.interrupt();
                    monitorThread = null;
                }
            }
        }
        if (!prefs.getBoolean("", true)) {
            if (!legacyMode) {
                toggleVpnService(false);
            }
            connected = false;
        } else {
            connected = false;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
            reconnecting = false;
            return; // Não prossiga se interrompido
        }
        while (!stopRequested) {
            int delay = 5;
            if (ServerConfigFetcher.hasUsableNetwork(this)) {
                delay = 3;
                reconnectInProgress = true;
                log("<b>Reconectando...");
                updateStatus("Reconectando");
                updateNotification(R.drawable.ic_connection_icon, "Reconectando...");
                try {
                    if (prefs.getBoolean("", true)) {
                        connectedState = false;
                        if (prefs.getBoolean("", true)) {
                            prefs.edit().putString("fix", "sim").commit();
                            if (!vpnStarted) {
                                toggleVpnService(true);
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        resumeTunnel(); // Chama o método PARA RECONECTAR!
                    } else {
                        // A legacy session stopped by stopTunnel has pendingRestart set, and is
                        // restarted through a new START intent so the full start sequence,
                        // including the wake lock and notification, runs again.
                        if (legacyMode) {
                            if (pendingRestart) {
                                startService(new Intent(this, SSHService.class).setAction("START"));
                            } else {
                                startTunnel();
                                pendingRestart = false;
                            }
                        } else {
                            startTunnel();
                        }
                    }
                    reconnectInProgress = false;
                    reconnecting = false;
                    return;
                } catch (Exception e) {
                    log("<b>Desconectado");
                    reconnectInProgress = false;
                }
            } else {
                log("Aguardando rede utilizavel...");
                updateStatus("aguardando rede");
                updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede utilizavel...");
            }

            try {
                Thread.sleep(delay * 1000);
            } catch (InterruptedException e) {
                reconnecting = false;
                return;
            }
        }
        reconnecting = false;
        return;
    }

    /**
     * Public entry to stopTunnel, used by waitAndRequestReconnect.
     */
    public void forceStop() {
        stopTunnel();
    }

    /**
     * Waits for a network and calls startTunnel, abandoning the wait on any interrupt. With a
     * network present it pauses 1 second, then 2 more before starting, about 3 seconds in total.
     * Without one it pauses 1 second and then checks every 600 ms, updating status and
     * notification each time, before the same 2-second pause.
     */
    public void waitAndReconnect() {
        if (authFailed) {
            return;
        }
        if (isNetworkAvailable()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                reconnecting = false;
                return; // Não tenta novamente se for interrompido
            }
        }
        if (isNetworkAvailable()) {
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return; // Não tenta novamente se for interrompido
            }
        }
        while (!isNetworkAvailable()) {
            log("Aguardando rede utilizavel...");
            updateStatus("aguardando rede");
            updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede...");
            try {
                Thread.sleep(300 * 2); // Wait for it to return
            } catch (InterruptedException e) {
                return; // Não tenta novamente se for interrompido
            }
        }
        if (!authFailed) {
            log("<b>Reconectando...");
            updateStatus("Reconectando");
            updateNotification(R.drawable.ic_connection_icon, "Reconectando...");
        }
        try {
            // Clears both reconnect flags before startTunnel so a later loss event can start a new
            // reconnect.
            reconnectInProgress = false;
            reconnecting = false;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return; // Não tenta novamente se for interrompido
            }
            startTunnel();
        } catch (Exception e) {
            log("Desconectado");
            return;
        }
    }

    /**
     * After a force stop (when pendingRestart is set and a VPN interface exists), it waits 5
     * seconds, polls every 300 ms until a network is active, waits 3 more seconds and sends RECONN
     * to this service. That runs the rebuild through onStartCommand, which re-expands the host
     * tokens; the minimum delay is about 8 seconds.
     */
    public void waitAndRequestReconnect() {
        if (authFailed) {
            return;
        }
        if (pendingRestart) {
            if (hasVpnInterface()) {
                forceStop();
            } else {
                connected = false;
            }
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            return; // Não tenta novamente se for interrompido
        }
        while (!isNetworkAvailable()) {
            log("Aguardando rede utilizavel...");
            updateStatus("aguardando rede");
            updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede...");
            try {
                Thread.sleep(300 * 1); // Wait for it to return
            } catch (InterruptedException e) {
                return; // Não tenta novamente se for interrompido
            }
        }
        try {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return; // Não tenta novamente se for interrompido
            }
            startService(new Intent(this, SSHService.class).setAction("RECONN"));
            reconnectInProgress = false;
            reconnecting = false;
        } catch (Exception e) {
            reconnectInProgress = false;
            reconnecting = false;
            log("Desconectado");
            return;
        }

    }

    /**
     * Closes httpForwarder and then the local listener; closing the listener ends injectRunnable's
     * accept loop. Both share one try, so an exception from the first close leaves the listener
     * open.
     */
    void closeLocalProxy() {
        try {
            if (httpForwarder != null) {
                httpForwarder.close();
                httpForwarder = null;
            }
            if (localServer != null) {
                localServer.close();
                localServer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Messages may carry HTML tags such as <b>, which LogFragment receives as part of the text.
     */
    private void log(String message) {
        LogFragment.addLog(message);
    }

    /**
     * Posts to the main thread so every listener receives onStatus there; status is final so the
     * Runnable can capture it.
     */
    public void updateStatus(final String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusListener, Object> entry : listeners.entrySet()) {
                    entry.getKey().onStatus(status);
                }
            }
        });
    }

    /**
     * No teardown happens here; the connection, threads and wake lock are released only through
     * STOP, stopTunnel and shutdown.
     */
    @Override
    public void onDestroy() {

    }

}
