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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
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
    static final Locale LOCALE = Locale.getDefault();
    static PaymentPlatform platform;

    @TempDir
    Path plugins;
    Yupay plugin;

    @BeforeAll
    static void startPlatform() throws Exception {
        platform = new PaymentPlatform();
        LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record) { logs.add(record); }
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
        Locale.setDefault(LOCALE);
        logs.clear();
    }

    // Enables the plug-in against the stand-in platform, with merchant keys made here; alipayMode null leaves Alipay off.
    PaymentManager enable(String wechatAppid, String alipayMode) throws Exception {
        Path folder = Files.createDirectories(plugins.resolve("Yupay/pems"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        Files.writeString(folder.resolve("apiclient_key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.copy(Path.of("stubs/standin_pub.pem"), folder.resolve("pub_key.pem"));
        Files.copy(Path.of("stubs/standin.crt"), Files.createDirectories(folder.resolveSibling("certs")).resolve("standin.crt"));
        Files.writeString(folder.resolveSibling("config.yml"), "config-version: 7\npay:\n  callback-port: 18080\n"
                + "wechat:\n  appid: '" + wechatAppid + "'\n  mchid: '1900000001'\n  serial-no: MERCHANT\n  api-v3-key: " + API_V3_KEY
                + "\n  private-key-path: apiclient_key.pem\n  public-key-id: " + PaymentPlatform.PUBLIC_KEY_ID
                + "\n  notify-url: http://localhost:18080/wechat/notify\n"
                + "alipay:\n  enabled: " + (alipayMode != null) + "\n  mode: " + alipayMode + "\n  app-id: '2021000000000001'\n"
                + "  merchant-private-key: " + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n  alipay-public-key: " + Files.readString(Path.of("stubs/standin_pub.pem")).replaceAll("-----[A-Z ]+-----|\\s", "")
                + "\n  app-cert-path: standin.crt\n  alipay-cert-path: standin.crt\n  alipay-root-cert-path: standin.crt\n"
                + "  notify-url: http://localhost:18080/pay/alipay/notify\n");
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        return plugin.paymentManager;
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

    static HttpResponse<String> post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:18080" + path));
        return HttpClient.newHttpClient().send(request.headers(headers).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void startsAndStopsWithWechat() throws Exception {
        assertInstanceOf(WechatService.class, enable("wx01", null).getMethod("wechat"));
        assertTrue(listening());
        StandInServer.disable(plugin);
        plugin = null;
        assertFalse(listening());
    }

    @Test
    void emptyAppidRegistersNothing() throws Exception {
        assertNull(enable("", null).getMethod("wechat"));
        assertTrue(logged(Level.SEVERE, "appid"));
        assertFalse(listening());
    }

    @Test
    void upgradesOldConfigAndLeavesCurrentOne() throws Exception {
        File config = plugins.resolve("Yupay/config.yml").toFile();
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "config-version: 3\npay:\n  order-subject: 捐助-{player}\nold-key: 1\nwechat:\n  enabled: false\n");
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        FileConfiguration upgraded = ConfigLoader.load(config);
        assertEquals(7, upgraded.getInt("config-version", 0));
        assertEquals("捐助-{player}", upgraded.getString("pay.order-subject"));
        assertNull(upgraded.get("old-key"));
        assertTrue(new File(config.getParentFile(), "config.yml.bak3").exists());

        byte[] current = Files.readAllBytes(config.toPath());
        StandInServer.disable(plugin);
        plugin = (Yupay) StandInServer.enable(plugins.toFile());
        assertArrayEquals(current, Files.readAllBytes(config.toPath()));
    }

    @Test
    void wechatOrderGivesCodeUrl() throws Exception {
        PaymentMethod wechat = enable("wx01", null).getMethod("wechat");
        assertEquals("weixin://wxpay/bizpayurl?pr=WX1", wechat.createPayment("Steve", 6.5, "WX1"));
        assertEquals(650, platform.orders.get("WX1").getJSONObject("amount").getIntValue("total"));
        assertEquals("赞助-Steve-6.50元", platform.orders.get("WX1").getString("description"));
        assertNull(wechat.createPayment("Steve", 0, "WX2"));
    }

    @Test
    void alipayOrderGivesQrCode() throws Exception {
        PaymentMethod alipay = enable("wx01", "public_key").getMethod("alipay");
        Locale.setDefault(Locale.GERMANY);
        assertEquals("https://qr.alipay.com/ALI1", alipay.createPayment("Steve", 6.5, "ALI1"));
        assertEquals("6.50", platform.orders.get("ALI1").getString("total_amount"));
        assertNull(alipay.createPayment("Steve", 0, "ALI2"));
        assertTrue(logged(Level.WARNING, "ACQ.INVALID_PARAMETER"));
    }

    @Test
    void alipayCertModeGivesQrCode() throws Exception {
        assertEquals("https://qr.alipay.com/ALI3", enable("wx01", "cert").getMethod("alipay").createPayment("Steve", 6.5, "ALI3"));
        // Notifications are then verified against the Alipay certificate.
        assertEquals("success", platform.pay("ALI3", API_V3_KEY).body());
    }

    @Test
    void callbackServerVerifiesNotifications() throws Exception {
        PaymentManager manager = enable("wx01", "public_key");
        manager.getMethod("wechat").createPayment("Steve", 6.5, "WX4");
        manager.getMethod("alipay").createPayment("Steve", 6.5, "ALI4");
        assertEquals(200, platform.pay("WX4", API_V3_KEY).statusCode());
        assertEquals("success", platform.pay("ALI4", API_V3_KEY).body());
        assertTrue(logged(Level.INFO, "WX4"));
        assertTrue(logged(Level.INFO, "ALI4"));

        HttpResponse<String> wechat = post("/wechat/notify", "{}", "Wechatpay-Serial", PaymentPlatform.PUBLIC_KEY_ID,
                "Wechatpay-Timestamp", "1700000000", "Wechatpay-Nonce", "n", "Wechatpay-Signature", "Zm9yZ2Vk",
                "Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
        assertEquals(400, wechat.statusCode());
        assertTrue(wechat.body().contains("FAIL"));
        assertEquals("failure", post("/pay/alipay/notify", "out_trade_no=ALI4&trade_status=TRADE_SUCCESS&sign_type=RSA2&sign=Zm9yZ2Vk",
                "Content-Type", "application/x-www-form-urlencoded").body());
        assertTrue(logged(Level.WARNING, "验签失败"));
    }
}
