package pay;

import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.internal.util.WebUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.yutay.yupay.Yupay;

/**
 * Receives the platforms' paid notifications on pay.callback-port, one context per registered
 * path; each notification is verified before it is answered.
 */
public final class CallbackServer {

    private final Yupay plugin;
    private final Map<String, NotifyHandler> handlers = new HashMap<>();
    private HttpServer server;

    public CallbackServer(Yupay plugin) {
        this.plugin = plugin;
    }

    public void register(String path, NotifyHandler handler) {
        handlers.put(path, handler);
    }

    public void start() {
        int port = plugin.getConfig().getInt("pay.callback-port", 8080);
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            handlers.forEach((path, handler) -> server.createContext(path, exchange -> handle(exchange, handler)));
            server.start();
            plugin.getLogger().info("支付回调服务已启动，端口: " + port);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "支付回调服务启动失败，端口: " + port, e);
        }
    }

    // Does nothing when the server never started.
    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange, NotifyHandler handler) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (handler instanceof WechatNotifyHandler) {
                handleWechat(exchange, ((WechatNotifyHandler) handler).wechat, body);
            } else {
                handleAlipay(exchange, ((AlipayNotifyHandler) handler).alipay, body);
            }
        }
    }

    private void handleWechat(HttpExchange exchange, WechatService wechat, String body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        Transaction transaction;
        try {
            RequestParam param = new RequestParam.Builder()
                    .serialNumber(headers.getFirst("Wechatpay-Serial"))
                    .signature(headers.getFirst("Wechatpay-Signature"))
                    .timestamp(headers.getFirst("Wechatpay-Timestamp"))
                    .nonce(headers.getFirst("Wechatpay-Nonce"))
                    .signType(headers.getFirst("Wechatpay-Signature-Type"))
                    .body(body)
                    .build();
            transaction = new NotificationParser((NotificationConfig) wechat.config).parse(param, Transaction.class);
        } catch (Exception e) {
            plugin.getLogger().warning("微信支付回调验签失败: " + e.getMessage());
            reply(exchange, 400, "{\"code\":\"FAIL\",\"message\":\"验签失败\"}");
            return;
        }
        if (transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS) {
            logPaid("微信支付", transaction.getOutTradeNo(), String.format("%.2f", transaction.getAmount().getTotal() / 100.0));
        }
        reply(exchange, 200, "");
    }

    private void handleAlipay(HttpExchange exchange, AlipayService alipay, String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        WebUtils.splitUrlQuery(body).forEach((name, value) -> params.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8)));
        boolean verified;
        try {
            // Checked the same way the service was built: against the Alipay certificate in cert
            // mode, else the Alipay public key.
            verified = alipay.alipayCertPath != null
                    ? AlipaySignature.rsaCertCheckV1(params, alipay.alipayCertPath, "UTF-8", "RSA2")
                    : AlipaySignature.rsaCheckV1(params, plugin.getConfig().getString("alipay.alipay-public-key"), "UTF-8", "RSA2");
        } catch (Exception e) {
            verified = false;
        }
        if (!verified) {
            plugin.getLogger().warning("支付宝回调验签失败: " + params.get("out_trade_no"));
            reply(exchange, 200, "failure");
            return;
        }
        String status = params.get("trade_status");
        if ("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status)) {
            logPaid("支付宝支付", params.get("out_trade_no"), params.get("total_amount"));
        }
        reply(exchange, 200, "success");
    }

    private void logPaid(String method, String outTradeNo, String amount) {
        plugin.getLogger().info(method + "订单已支付: " + outTradeNo + "，金额: " + amount + "元");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
