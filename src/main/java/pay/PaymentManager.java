/*
 * Builds the enabled payment methods from config and registers each one's notify handler with a
 * shared callback server, under the path of its notify URL. It starts that server once at least
 * one method has come up. A method whose construction throws is logged and left out, while the
 * others continue. Lookups go through the name-keyed map, and disable stops the server and empties
 * the map.
 */
package pay;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.yutay.yupay.Yupay;

public final class PaymentManager {

    public final Yupay plugin;
    public final Map<String, PaymentMethod> methods = new HashMap<>();
    public String defaultMethod;

    private final CallbackServer callbacks;

    public PaymentManager(Yupay plugin) {
        this.plugin = plugin;
        this.callbacks = new CallbackServer(plugin);
    }

    public final void enable() {
        this.defaultMethod = plugin.getConfig().getString("pay.default-method", "wechat");
        // WeChat Pay is on unless it is disabled, while Alipay below is off unless it is enabled.
        if (plugin.getConfig().getBoolean("wechat.enabled", true)) {
            try {
                WechatService wechat = new WechatService(plugin);
                methods.put("wechat", wechat);
                String fullUrl = plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify");
                // This uses the same notify-url key and default that the service reads, so the
                // registered path matches the URL sent with orders.
                String path = normalizeNotifyPath(fullUrl);
                callbacks.register(path, wechat.createNotifyHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("微信支付服务初始化失败: " + e.getMessage());
            }
        }
        if (plugin.getConfig().getBoolean("alipay.enabled", false)) {
            try {
                AlipayService alipay = new AlipayService(plugin);
                methods.put("alipay", alipay);
                String fullUrl = plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
                String path = normalizeNotifyPath(fullUrl);
                callbacks.register(path, alipay.createNotifyHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("支付宝支付服务初始化失败: " + e.getMessage());
            }
        }
        // With no working method, the server is never started.
        if (!methods.isEmpty()) {
            callbacks.start();
        }
    }

    public final void disable() {
        callbacks.stop();
        methods.clear();
        plugin.getLogger().info("所有支付服务已停止");
    }

    public final PaymentMethod getMethod(String name) {
        return methods.get(name);
    }

    public final Map<String, PaymentMethod> getMethods() {
        // Returns a copy, so callers cannot change the registry through it.
        return new HashMap<>(methods);
    }

    // Reduces a full notify URL to the path the callback server listens on.
    private String normalizeNotifyPath(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) return "/pay/notify";
        try {
            if (urlStr.startsWith("/")) {
                return urlStr;
            }
            URI uri = new URI(urlStr);
            String path = uri.getPath();
            if (path == null || path.isEmpty()) {
                return "/";
            }
            return path;
        } catch (Exception e) {
            plugin.getLogger().warning("解析回调URL失败: " + urlStr + "，错误: " + e.getMessage());
            // When the URI cannot be parsed, the path is cut from the first slash after the
            // scheme's "//". If there is no "//", the search starts at index 1.
            int pathStart = urlStr.indexOf('/', urlStr.indexOf("//") + 2);
            if (pathStart != -1) {
                return urlStr.substring(pathStart);
            }
            return "/pay/notify";
        }
    }
}
