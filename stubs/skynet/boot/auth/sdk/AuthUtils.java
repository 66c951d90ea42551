package skynet.boot.auth.sdk;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 替身（stub）：外部鉴权库的简单替代，不是原库代码，方案自拟。
 * 签名为 HMAC-SHA256(secret, "apikey:日期")，以 apikey、date、signature 查询参数附加到地址后。
 */
public class AuthUtils {

    public static String assembleRequestUrl(String url, String apiKey, String apiSecret) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sign = mac.doFinal((apiKey + ":" + date).getBytes(StandardCharsets.UTF_8));
            return url + (url.contains("?") ? "&" : "?")
                    + "apikey=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&date=" + URLEncoder.encode(date, "UTF-8")
                    + "&signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(sign), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException("sign url failed", e);
        }
    }
}
