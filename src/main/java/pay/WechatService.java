/*
 * Creates WeChat Pay Native orders, which return a code URL for a QR code. The constructor reads
 * the merchant id, serial number, API v3 key and appid, and resolves the private and platform
 * public key files under the plugin's pems folder. It then builds one RSA public-key config and
 * NativePayService, which every createPayment call reuses. createPayment builds a prepay request
 * from the order subject template, the amount in fen and config values read at call time, and
 * returns null on any failure.
 */
package pay;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.HttpException;
import com.wechat.pay.java.core.exception.MalformedMessageException;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;

import org.yutay.yupay.Yupay;

public final class WechatService extends AbstractPaymentMethod {
    private NativePayService nativePayService;
    Config config;
    private final String notifyUrl;

    public WechatService(Yupay p) {
        super(p, "微信支付");
        notifyUrl = p.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify");

        String mchid = plugin.getConfig().getString("wechat.mchid");
        String serialNumber = plugin.getConfig().getString("wechat.serial-no");
        String privateKeyPath = plugin.getConfig().getString("wechat.private-key-path");
        // Key paths from config are always taken relative to <data folder>/pems.
        String privateKeyFilePath = new File(plugin.getDataFolder(), "pems/" + privateKeyPath).getAbsolutePath();
        String apiV3Key = plugin.getConfig().getString("wechat.api-v3-key");
        String appid = plugin.getConfig().getString("wechat.appid");
        // This check runs before the try block, so its error reaches the caller unwrapped, while
        // later failures arrive as RuntimeException.
        if (appid == null || appid.isEmpty()) {
            plugin.getLogger().severe(messages.get("wechat-missing-appid"));
            throw new IllegalStateException("微信支付配置错误：未设置appid！");
        }

        String publicKeyPath = plugin.getConfig().getString("wechat.public-key-path");
        String publicKeyIdConfig = plugin.getConfig().getString("wechat.public-key-id");

        String publicKeyFilePath;
        // Without wechat.public-key-path, the file pems/pub_key.pem is used.
        if (publicKeyPath != null) {
            publicKeyFilePath = new File(plugin.getDataFolder(), "pems/" + publicKeyPath).getAbsolutePath();
        } else {
            publicKeyFilePath = new File(plugin.getDataFolder(), "pems/pub_key.pem").getAbsolutePath();
        }

        // Falls back to the merchant serial number when no public key id is configured.
        String publicKeyIdValue = (publicKeyIdConfig != null && !publicKeyIdConfig.isEmpty())
                ? publicKeyIdConfig
                : serialNumber;

        try {
            File privateKeyFile = new File(privateKeyFilePath);
            File publicKeyFile = new File(publicKeyFilePath);
            // Both files are checked up front so the log names the missing path, and the
            // exceptions are then wrapped by the catch below.
            if (!privateKeyFile.exists()) {
                plugin.getLogger().severe("私钥文件不存在: " + privateKeyFilePath);
                throw new FileNotFoundException("私钥文件不存在: " + privateKeyFilePath);
            }
            if (!publicKeyFile.exists()) {
                plugin.getLogger().severe("公钥文件不存在: " + publicKeyFilePath);
                throw new FileNotFoundException("公钥文件不存在: " + publicKeyFilePath);
            }
            // Built once, this config backs every prepay call through nativePayService.
            config = new RSAPublicKeyConfig.Builder()
                    .merchantId(mchid)
                    .privateKeyFromPath(privateKeyFilePath)
                    .publicKeyFromPath(publicKeyFilePath)
                    .publicKeyId(publicKeyIdValue)
                    .merchantSerialNumber(serialNumber)
                    .apiV3Key(apiV3Key)
                    .build();
            nativePayService = new NativePayService.Builder().config(config).build();
            plugin.getLogger().info(messages.get("wechat-init-success"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messages.get("wechat-config-failed"), e);
            throw new RuntimeException("微信支付服务初始化失败", e);
        }
    }

    @Override
    public final String createPayment(String playerName, double amount, String outTradeNo) {
        String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                .replace("{player}", playerName)
                .replace("{amount}", String.format("%.2f", amount));

        // appid and mchid are read again at call time, so a reloaded config changes these request
        // fields. The keys and signing stay as they were built in the constructor.
        String appId = plugin.getConfig().getString("wechat.appid");
        if (appId == null || appId.isEmpty()) {
            plugin.getLogger().severe(messages.get("wechat-missing-appid"));
            return null;
        }

        PrepayRequest request = new PrepayRequest();
        request.setOutTradeNo(outTradeNo);
        request.setMchid(plugin.getConfig().getString("wechat.mchid"));
        request.setDescription(subject);
        request.setNotifyUrl(notifyUrl);
        request.setAppid(appId);
        Amount wechatAmount = new Amount();
        // Amount is sent in fen.
        wechatAmount.setTotal((int) Math.round(amount * 100));
        request.setAmount(wechatAmount);
        try {
            // Exceptions are logged by kind: transport failure, API error with code and message,
            // malformed message, or anything else. Every path except a successful prepay falls
            // through to return null.
            PrepayResponse response = nativePayService.prepay(request);
            return response.getCodeUrl();
        } catch (HttpException e) {
            plugin.getLogger().log(Level.SEVERE, "HTTP请求失败: " + e.getMessage(), e);
        } catch (ServiceException e) {
            plugin.getLogger().log(Level.SEVERE, "微信支付服务异常: " + e.getErrorCode() + " - " + e.getErrorMessage() + "请检查配置文件是否正确", e);
        } catch (MalformedMessageException e) {
            plugin.getLogger().log(Level.SEVERE, "消息格式错误: " + e.getMessage(), e);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "创建订单时发生未知错误", e);
        }
        return null;
    }

    /**
     * PaymentManager registers this handler on the path taken from wechat.notify-url.
     */
    public final WechatNotifyHandler createNotifyHandler() { return new WechatNotifyHandler(this); }
}
