/*
 * Notify handler that holds the Alipay service that created it.
 */
package pay;

final class AlipayNotifyHandler implements NotifyHandler {
    final AlipayService alipay;

    AlipayNotifyHandler(AlipayService svc) { this.alipay = svc; }
}
