package pay;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yutay.yupay.Yupay;

import standin.PaymentPlatform;

class YupayTest {
    static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";
    static final Logger LOGGER = Logger.getLogger("Yupay");
    static final List<LogRecord> logs = new ArrayList<>();
    static PaymentPlatform platform;

    @TempDir
    Path plugins;
    Yupay plugin;

    @BeforeAll
    static void startPlatform() throws Exception {
        platform = new PaymentPlatform();
        LOGGER.addHandler(new Handler() {
            public void publish(LogRecord r) { logs.add(r); }
            public void flush() { }
            public void close() { }
        });
    }

    @AfterAll
    static void stopPlatform() throws Exception {
        platform.stop();
    }

    @AfterEach
    void disable() {
        if (plugin != null) StandInServer.disable(plugin);
        logs.clear();
    }

    // Enables the plug-in with WeChat and Alipay pointed at the stand-in platform and merchant keys made here.
    Yupay enable(String wechatAppid, String alipayMode) throws Exception {
        Path folder = Files.createDirectories(plugins.resolve("Yupay"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey wechatKey = generator.generateKeyPair().getPrivate();
        Files.createDirectories(folder.resolve("pems"));
        Files.writeString(folder.resolve("pems/apiclient_key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(wechatKey.getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.copy(Path.of("stubs/standin_pub.pem"), folder.resolve("pems/pub_key.pem"));
        Files.createDirectories(folder.resolve("certs"));
        Files.copy(Path.of("stubs/standin.crt"), folder.resolve("certs/standin.crt"));
        String alipayPublicKey = Files.readString(Path.of("stubs/standin_pub.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        Files.writeString(folder.resolve("config.yml"), "config-version: 7\n"
                + "pay:\n  callback-port: 18080\n"
                + "wechat:\n  appid: '" + wechatAppid + "'\n  mchid: '1900000001'\n  serial-no: MERCHANTSERIAL\n"
                + "  api-v3-key: " + API_V3_KEY + "\n  private-key-path: apiclient_key.pem\n"
                + "  public-key-id: " + PaymentPlatform.PUBLIC_KEY_ID + "\n  notify-url: http://localhost:18080/wechat/notify\n"
                + "alipay:\n  enabled: " + (alipayMode != null) + "\n  mode: " + alipayMode + "\n  app-id: '2021000000000001'\n"
                + "  merchant-private-key: " + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n"
                + "  alipay-public-key: " + alipayPublicKey + "\n"
                + "  app-cert-path: standin.crt\n  alipay-cert-path: standin.crt\n  alipay-root-cert-path: standin.crt\n"
                + "  notify-url: http://localhost:18080/pay/alipay/notify\n");
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        return plugin;
    }

    static boolean listening() {
        try (Socket socket = new Socket("localhost", 18080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean logged(Level level, String text) {
        return logs.stream().anyMatch(r -> r.getLevel() == level && r.getMessage().contains(text));
    }

    @Test
    void startsAndStopsWithWechat() throws Exception {
        enable("wx0000000000000001", null);
        assertInstanceOf(WechatService.class, plugin.paymentManager.getMethod("wechat"));
        assertTrue(listening());
        StandInServer.disable(plugin);
        plugin = null;
        assertFalse(listening());
    }

    @Test
    void emptyAppidRegistersNothing() throws Exception {
        enable("", null);
        assertNull(plugin.paymentManager.getMethod("wechat"));
        assertTrue(logged(Level.SEVERE, "appid"));
        assertFalse(listening());
    }

    @Test
    void upgradesOldConfigAndLeavesCurrentOne() throws Exception {
        File folder = plugins.resolve("Yupay").toFile();
        folder.mkdirs();
        File config = new File(folder, "config.yml");
        Files.writeString(config.toPath(), "config-version: 3\npay:\n  order-subject: 捐助-{player}\nold-key: 1\nwechat:\n  enabled: false\n");
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        FileConfiguration upgraded = ConfigLoader.load(config);
        assertEquals(7, upgraded.getInt("config-version", 0));
        assertEquals("捐助-{player}", upgraded.getString("pay.order-subject"));
        assertEquals(8080, upgraded.getInt("pay.callback-port", 0));
        assertNull(upgraded.get("old-key"));
        assertTrue(new File(folder, "config.yml.bak3").exists());

        byte[] current = Files.readAllBytes(config.toPath());
        StandInServer.disable(plugin);
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        assertArrayEquals(current, Files.readAllBytes(config.toPath()));
    }

    @Test
    void wechatOrderGivesCodeUrl() throws Exception {
        PaymentMethod wechat = enable("wx0000000000000001", null).paymentManager.getMethod("wechat");
        assertEquals("weixin://wxpay/bizpayurl?pr=WX1001", wechat.createPayment("Steve", 6.5, "WX1001"));
        assertEquals(650, platform.orders.get("WX1001").getJSONObject("amount").getIntValue("total"));
        assertEquals("赞助-Steve-6.50元", platform.orders.get("WX1001").getString("description"));
        assertNull(wechat.createPayment("Steve", 0, "WX1002"));
    }

    @Test
    void alipayOrderGivesQrCode() throws Exception {
        PaymentMethod alipay = enable("wx0000000000000001", "public_key").paymentManager.getMethod("alipay");
        assertEquals("https://qr.alipay.com/ALI1001", alipay.createPayment("Steve", 6.5, "ALI1001"));
        assertEquals("6.50", platform.orders.get("ALI1001").getString("total_amount"));
        assertNull(alipay.createPayment("Steve", 0, "ALI1002"));
        assertTrue(logged(Level.WARNING, "ACQ.INVALID_PARAMETER"));
    }

    @Test
    void alipayCertModeGivesQrCode() throws Exception {
        PaymentMethod alipay = enable("wx0000000000000001", "cert").paymentManager.getMethod("alipay");
        assertEquals("https://qr.alipay.com/ALI2001", alipay.createPayment("Steve", 6.5, "ALI2001"));
    }

    @Test
    void callbackServerVerifiesNotifications() throws Exception {
        enable("wx0000000000000001", "public_key");
        plugin.paymentManager.getMethod("wechat").createPayment("Steve", 6.5, "WX3001");
        plugin.paymentManager.getMethod("alipay").createPayment("Steve", 6.5, "ALI3001");
        assertEquals(200, platform.pay("WX3001", API_V3_KEY).statusCode());
        assertEquals("success", platform.pay("ALI3001", API_V3_KEY).body());
        assertTrue(logged(Level.INFO, "WX3001"));
        assertTrue(logged(Level.INFO, "ALI3001"));

        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> wechat = client.send(HttpRequest.newBuilder(URI.create("http://localhost:18080/wechat/notify"))
                .header("Wechatpay-Serial", PaymentPlatform.PUBLIC_KEY_ID).header("Wechatpay-Timestamp", "1700000000")
                .header("Wechatpay-Nonce", "n").header("Wechatpay-Signature", "Zm9yZ2Vk")
                .header("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, wechat.statusCode());
        assertTrue(wechat.body().contains("FAIL"));
        HttpResponse<String> alipay = client.send(HttpRequest.newBuilder(URI.create("http://localhost:18080/pay/alipay/notify"))
                .POST(HttpRequest.BodyPublishers.ofString("out_trade_no=ALI3001&trade_status=TRADE_SUCCESS&sign_type=RSA2&sign=Zm9yZ2Vk"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("failure", alipay.body());
        assertTrue(logged(Level.WARNING, "验签失败"));
    }
}
