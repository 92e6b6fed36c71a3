/*
 * Callbacks from the tunnel service to its UI: onStatus carries a status text, and onRefresh asks
 * the listener to re-read the service's state.
 */
package unnamed;

public interface StatusListener {

    void onStatus(String status);

    void onRefresh();
}
