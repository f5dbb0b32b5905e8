package pay;

/**
 * Notify handler that holds the WeChat Pay service that created it.
 */
final class WechatNotifyHandler implements NotifyHandler {
    final WechatService wechat;

    WechatNotifyHandler(WechatService svc) { this.wechat = svc; }
}
