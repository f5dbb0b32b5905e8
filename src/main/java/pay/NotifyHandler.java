/*
 * Marker interface for handlers registered with the callback server.
 */
package pay;

public interface NotifyHandler {
}
