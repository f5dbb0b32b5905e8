/*
 * Creates Alipay precreate (QR code) orders through the Alipay SDK. The constructor reads the app
 * id, keys and notify/return URLs from config, chooses certificate or public-key signing from
 * alipay.mode, and builds one client that every later createPayment call reuses. The signing mode
 * chosen at construction must therefore match the execute method used for each request. Any
 * configuration problem stops construction with a RuntimeException, which PaymentManager catches
 * so it can leave this method out. A notification handler is produced on demand and shares this
 * instance.
 */
package pay;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.internal.util.AlipayLogger;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;

import org.yutay.yupay.Yupay;

public final class AlipayService extends AbstractPaymentMethod {
    private AlipayClient client;
    private final String notifyUrl;
    private final String returnUrl;
    private final String mode;
    // Set in cert mode only; the callback server verifies notifications against it.
    String alipayCertPath;

    public AlipayService(Yupay p) {
        super(p, "支付宝支付");
        // Turns off the SDK's own logging, so failures are reported only through the plugin
        // logger.
        AlipayLogger.setNeedEnableLogger(false);
        this.notifyUrl = p.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
        this.returnUrl = p.getConfig().getString("alipay.return-url", "http://your-server.com/return");
        // Only the value "cert", in any case, selects certificate mode. Anything else, including a
        // typo, falls through to public-key mode, which then requires alipay.alipay-public-key.
        this.mode = p.getConfig().getString("alipay.mode", "public_key");

        // Every exception in this block, including the IllegalStateExceptions thrown for missing
        // settings, is caught below, logged again and rethrown wrapped in a RuntimeException.
        // Callers therefore see only that type, with the original as its cause.
        try {
            String appId = plugin.getConfig().getString("alipay.app-id");
            String privateKey = plugin.getConfig().getString("alipay.merchant-private-key");

            if (appId == null || appId.isEmpty()) {
                plugin.getLogger().severe(messages.get("alipay-missing-appid"));
                throw new IllegalStateException("支付宝支付配置错误：未设置app-id！");
            }
            if (privateKey == null || privateKey.isEmpty()) {
                plugin.getLogger().severe(messages.get("alipay-missing-private-key"));
                throw new IllegalStateException("支付宝支付配置错误：未设置商户私钥！");
            }

            AlipayConfig config = new AlipayConfig();
            config.setServerUrl("https://openapi.alipay.com/gateway.do");
            config.setAppId(appId);
            config.setPrivateKey(privateKey);
            config.setFormat("json");
            config.setCharset("UTF-8");
            config.setSignType("RSA2");

            if ("cert".equalsIgnoreCase(mode)) {
                // Each certificate path falls back to a default file name inside the plugin's
                // certs folder, and the files are not checked for existence here.
                String appCertPath = resolveCertPath("alipay.app-cert-path", "appCertPublicKey.crt");
                String alipayCertPath = resolveCertPath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                String rootCertPath = resolveCertPath("alipay.alipay-root-cert-path", "alipayRootCert.crt");

                config.setAppCertPath(appCertPath);
                config.setAlipayPublicCertPath(alipayCertPath);
                // The local variable shadows the field, so the explicit this. is what actually
                // stores the path used for notification checks.
                this.alipayCertPath = alipayCertPath;
                config.setRootCertPath(rootCertPath);
                plugin.getLogger().info(messages.get("alipay-cert-mode-enabled"));
            } else {
                String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                if (alipayPublicKey == null || alipayPublicKey.isEmpty()) {
                    plugin.getLogger().severe(messages.get("alipay-missing-public-key"));
                    throw new IllegalStateException("支付宝支付配置错误：公钥模式下未设置支付宝公钥！");
                }
                config.setAlipayPublicKey(alipayPublicKey);
                plugin.getLogger().info(messages.get("alipay-public-key-mode-enabled"));
            }

            // When performance tuning is disabled, the SDK's own connection defaults apply. When
            // it is enabled, missing keys use the values shown: 5 idle connections, 3000 and 15000
            // for the timeouts, and 10000 for keep-alive.
            if (plugin.getConfig().getBoolean("alipay.performance.enabled", true)) {
                config.setMaxIdleConnections(plugin.getConfig().getInt("alipay.performance.max-idle-connections", 5));
                config.setConnectTimeout(plugin.getConfig().getInt("alipay.performance.connect-timeout", 3000));
                config.setReadTimeout(plugin.getConfig().getInt("alipay.performance.read-timeout", 15000));
                config.setKeepAliveDuration(plugin.getConfig().getLong("alipay.performance.keep-alive-duration", 10000));
            }

            this.client = new DefaultAlipayClient(config);
            plugin.getLogger().info(messages.get("alipay-init-success", "mode", mode));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.get("alipay-config-failed"), e);
            throw new RuntimeException("支付宝支付服务初始化失败", e);
        }
    }

    // Relative paths are resolved inside the plugin's "certs" folder.
    private String resolveCertPath(String configKey, String defaultName) {
        String path = plugin.getConfig().getString(configKey);
        // An unset or empty key uses the default file name, so appCertPublicKey.crt becomes the
        // absolute path <data folder>/certs/appCertPublicKey.crt.
        if (path == null || path.isEmpty()) path = defaultName;
        File file = new File(path);
        if (!file.isAbsolute()) {
            File certDir = new File(plugin.getDataFolder(), "certs");
            // The certs folder is created the first time a relative path is resolved. Absolute
            // paths skip this and are returned unchanged, with no existence check.
            if (!certDir.exists()) certDir.mkdirs();
            file = new File(certDir, path);
            return file.getAbsolutePath();
        }
        return path;
    }

    @Override
    public final String createPayment(String playerName, double amount, String outTradeNo) {
        try {
            // The {player} and {amount} placeholders are replaced literally, and this amount is
            // formatted with the JVM's default locale.
            String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amount));

            AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
            request.setNotifyUrl(notifyUrl);
            request.setReturnUrl(returnUrl);

            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            model.setOutTradeNo(outTradeNo);
            // Locale.ROOT keeps a dot as the decimal separator in the amount sent, so 12.5 becomes
            // "12.50", and the value is rounded to two decimals by the formatter.
            model.setTotalAmount(String.format(Locale.ROOT, "%.2f", amount));
            model.setSubject(subject);
            // Unpaid orders expire 15 minutes after creation.
            model.setTimeoutExpress("15m");
            request.setBizModel(model);

            AlipayTradePrecreateResponse response;
            // This must match the client configuration: certificate mode needs certificateExecute,
            // and public-key mode needs the plain execute.
            if ("cert".equalsIgnoreCase(mode)) {
                response = client.certificateExecute(request);
            } else {
                response = client.execute(request);
            }

            // On success the QR code content is returned for the caller to render. Business errors
            // are logged with their codes and return null, as exceptions do, so callers must treat
            // null as failure.
            if (response.isSuccess()) {
                return response.getQrCode();
            } else {
                plugin.getLogger().warning(messages.get("alipay-order-failed",
                        "code", response.getCode(),
                        "msg", response.getMsg(),
                        "subCode", response.getSubCode(),
                        "subMsg", response.getSubMsg()));
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.get("alipay-create-order-error"), e);
            return null;
        }
    }

    /**
     * PaymentManager registers this handler on the path taken from alipay.notify-url.
     */
    public final AlipayNotifyHandler createNotifyHandler() { return new AlipayNotifyHandler(this); }
}
