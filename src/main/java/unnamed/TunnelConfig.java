/*
 * Read-only view over the "prefs" SharedPreferences. Each getter looks up its key on every call
 * and returns it as a String, with "" when the key is absent. Ports are strings too, so callers
 * parse them themselves.
 */
package unnamed;

import android.content.SharedPreferences;

/** The tunnel's settings, one prefs key each, "" when unset. */
public class TunnelConfig {

    /**
     * The same object MainApplication.getPrefs returns, so writes through either are seen here at
     * once.
     */
    private final SharedPreferences prefs;

    public TunnelConfig(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getRemoteHost() {
        return prefs.getString("remote_host", "");
    }

    public String getHost() {
        return prefs.getString("host", "");
    }

    public String getPort() {
        return prefs.getString("port", "");
    }

    public String getFallbackPort() {
        return prefs.getString("fallback_port", "");
    }

    public String getPayload() {
        return prefs.getString("payload", "");
    }

    public String getUsername() {
        return prefs.getString("username", "");
    }

    public String getPassword() {
        return prefs.getString("password", "");
    }

    /** The TLS server name. */
    public String getTlsConfig() {
        return prefs.getString("tls_config", "");
    }
}
