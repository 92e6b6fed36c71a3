/*
 * Network helpers kept in static state. hasUsableNetwork asks the ConnectivityManager whether the
 * active network is connected. init scans the device's interfaces for the first non-loopback
 * address of the chosen family and stores it for getLocalIp. Until init finds a match, getLocalIp
 * returns the empty string.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ServerConfigFetcher {

    private static String localIp = "";

    public static boolean hasUsableNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // No active network yields null and thus false, as does a network that exists but is not
        // connected.
        return net != null && net.isConnected();
    }

    /** Finds this device's first non-loopback address of the family. */
    public static void init(boolean ipv4) {
        // Cleared first, so a failed or empty scan does not leave an address from an earlier call.
        localIp = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // With ipv4 false, any non-IPv4 address matches. That can be a link-local IPv6
                    // address, whose text keeps a scope suffix such as "%wlan0".
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) {
                        // "First" follows the system's enumeration order of interfaces and
                        // addresses.
                        localIp = address.getHostAddress();
                        return;
                    }
                }
            }
        } catch (SocketException ignored) {
        }
    }

    public static String getLocalIp() {
        return localIp;
    }
}
