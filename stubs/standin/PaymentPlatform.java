// Stand-in for the payment platforms, WeChat Pay (Native orders) and Alipay (precreate), which can't
// be had here: an HTTPS server on 127.0.0.1:443 that the SDKs reach through stubs/hosts. It signs
// its answers with the key of stubs/standin.p12. Orders stay unpaid until a test calls pay().
// Answers are written by hand: the SDK reads header names such as Wechatpay-Timestamp
// case-sensitively, and the JDK's HTTP server would rename them.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.internal.util.AntCertificationUtil;
import com.alipay.api.internal.util.WebUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PaymentPlatform {
    /** The platform public key id that the plug-in sets as wechat.public-key-id. */
    public static final String PUBLIC_KEY_ID = "PUB_KEY_ID_STANDIN";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Orders by out_trade_no: WeChat's order JSON, or Alipay's biz_content with notify_url and app_id. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final PrivateKey key;
    private final String alipayCertSn;
    private final ServerSocket server;

    private record Answer(int status, String body, Map<String, String> headers) {
    }

    public PaymentPlatform() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            store.load(in, PASSWORD);
        }
        key = (PrivateKey) store.getKey("standin", PASSWORD);
        alipayCertSn = AntCertificationUtil.getCertSN((X509Certificate) store.getCertificate("standin"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::serve, "payment-platform").start();
    }

    public static void main(String[] args) throws Exception {
        new PaymentPlatform();
        System.out.println("Payment platform stand-in listening on https://127.0.0.1:443");
    }

    public void stop() throws Exception {
        server.close();
    }

    // One request a connection: the request line, headers up to a blank line, then Content-Length bytes.
    @SuppressWarnings("deprecation")
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String target = in.readLine().split(" ")[1];
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] request = new byte[length];
                in.readFully(request);
                Answer answer = target.startsWith("/v3/pay/transactions/native")
                        ? wechatOrder(new String(request, UTF_8)) : alipayPrecreate(target, new String(request, UTF_8));
                byte[] body = answer.body.getBytes(UTF_8);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.status + " OK\r\nConnection: close\r\n");
                answer.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
                head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
                socket.getOutputStream().write(head.toString().getBytes(UTF_8));
                socket.getOutputStream().write(body);
            } catch (Exception e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private Answer wechatOrder(String request) throws Exception {
        JSONObject order = JSON.parseObject(request);
        String body = "{\"code_url\":\"weixin://wxpay/bizpayurl?pr=" + order.getString("out_trade_no") + "\"}";
        if (order.getJSONObject("amount").getIntValue("total") <= 0) {
            body = "{\"code\":\"PARAM_ERROR\",\"message\":\"订单金额必须大于0\"}";
            return new Answer(400, body, wechatHeaders(body));
        }
        orders.put(order.getString("out_trade_no"), order);
        return new Answer(200, body, wechatHeaders(body));
    }

    private Answer alipayPrecreate(String target, String request) throws Exception {
        Map<String, String> form = new HashMap<>();
        WebUtils.splitUrlQuery(target.substring(target.indexOf('?') + 1) + "&" + request)
                .forEach((name, value) -> form.put(name, URLDecoder.decode(value, UTF_8)));
        JSONObject order = JSON.parseObject(form.get("biz_content"));
        String outTradeNo = order.getString("out_trade_no");
        String response = "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\"" + outTradeNo
                + "\",\"qr_code\":\"https://qr.alipay.com/" + outTradeNo + "\"}";
        if (Double.parseDouble(order.getString("total_amount")) <= 0) {
            response = "{\"code\":\"40004\",\"msg\":\"Business Failed\",\"sub_code\":\"ACQ.INVALID_PARAMETER\","
                    + "\"sub_msg\":\"订单金额必须大于0\"}";
        } else {
            order.put("notify_url", form.get("notify_url"));
            order.put("app_id", form.get("app_id"));
            orders.put(outTradeNo, order);
        }
        // A client in cert mode sends its app_cert_sn and is told which platform certificate signed.
        String certSn = form.containsKey("app_cert_sn") ? ",\"alipay_cert_sn\":\"" + alipayCertSn + "\"" : "";
        String body = "{\"alipay_trade_precreate_response\":" + response + certSn
                + ",\"sign\":\"" + AlipaySignature.rsaSign(response, privateKey(), "UTF-8", "RSA2") + "\"}";
        return new Answer(200, body, Map.of("Content-Type", "application/json;charset=utf-8"));
    }

    /**
     * Pays an order: posts the platform's paid notification to the notify_url that the order
     * carried, encrypted for WeChat with the merchant's api-v3 key; gives the merchant's answer.
     */
    public HttpResponse<String> pay(String outTradeNo, String apiV3Key) throws Exception {
        JSONObject order = orders.get(outTradeNo);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(order.getString("notify_url")));
        String body;
        if (order.containsKey("total_amount")) {
            Map<String, String> form = new HashMap<>(Map.of("app_id", order.getString("app_id"), "out_trade_no", outTradeNo,
                    "trade_no", UUID.randomUUID().toString(), "total_amount", order.getString("total_amount"),
                    "trade_status", "TRADE_SUCCESS", "notify_time", LocalDateTime.now().withNano(0).toString().replace('T', ' '),
                    "charset", "UTF-8"));
            form.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignContent(form), privateKey(), "UTF-8", "RSA2"));
            form.put("sign_type", "RSA2");
            body = WebUtils.buildQuery(form, "UTF-8");
            request.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        } else {
            String transaction = JSON.toJSONString(Map.of("appid", order.get("appid"), "mchid", order.get("mchid"),
                    "out_trade_no", outTradeNo, "trade_state", "SUCCESS", "amount", order.get("amount")));
            String nonce = UUID.randomUUID().toString().substring(0, 12);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"), new GCMParameterSpec(128, nonce.getBytes(UTF_8)));
            cipher.updateAAD("transaction".getBytes(UTF_8));
            String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal(transaction.getBytes(UTF_8)));
            body = JSON.toJSONString(Map.of("id", UUID.randomUUID().toString(), "event_type", "TRANSACTION.SUCCESS",
                    "resource_type", "encrypt-resource", "summary", "支付成功",
                    "resource", Map.of("algorithm", "AEAD_AES_256_GCM", "ciphertext", ciphertext,
                            "associated_data", "transaction", "original_type", "transaction", "nonce", nonce)));
            wechatHeaders(body).forEach(request::header);
        }
        return HttpClient.newHttpClient().send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    // WeChat signs "timestamp\nnonce\nbody\n" with SHA256withRSA.
    private Map<String, String> wechatHeaders(String body) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes(UTF_8));
        return Map.of("Content-Type", "application/json", "Wechatpay-Serial", PUBLIC_KEY_ID,
                "Wechatpay-Timestamp", timestamp, "Wechatpay-Nonce", nonce,
                "Wechatpay-Signature", Base64.getEncoder().encodeToString(signature.sign()),
                "Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
    }

    private String privateKey() {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }
}
