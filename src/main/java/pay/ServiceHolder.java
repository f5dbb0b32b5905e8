package pay;

/**
 * Package-private holder for a single callback server reference.
 */
final class ServiceHolder {
    final CallbackServer service;

    ServiceHolder(CallbackServer svc) { this.service = svc; }
}
