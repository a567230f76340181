// Stand-in for the network SDK's global config: gives a signer that computes HMAC-SHA256 over the params.
package mtopsdk.mtop.global;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mtopsdk.security.ISign;

public class SDKConfig {

    private static final SDKConfig INSTANCE = new SDKConfig();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String ALGORITHM = "HmacSHA256";

    private final ISign mGlobalSign = new ISign() {
        @Override
        public String getMtopSignApi4(HashMap<String, String> params, String appKey) {
            return sign(params, appKey, getSecret());
        }
    };

    private SDKConfig() {
    }

    public static SDKConfig getInstance() {
        return INSTANCE;
    }

    public ISign getGlobalSign() {
        return mGlobalSign;
    }

    // Read each time so tests can change the property.
    public String getSecret() {
        return System.getProperty("mtop.secret", "mtop-secret");
    }

    // HMAC-SHA256 (lowercase hex) of "k=v&k=v" sorted by key, keyed with appKey&secret.
    private static String sign(Map<String, String> params, String appKey, String secret) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            List<String> keys = new ArrayList<String>(params.keySet());
            Collections.sort(keys, new java.util.Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Null keys, if any, go first.
                    if (a == null) {
                        return b == null ? 0 : -1;
                    }
                    return b == null ? 1 : a.compareTo(b);
                }
            });
            for (String key : keys) {
                if (text.length() > 0) {
                    text.append('&');
                }
                String value = params.get(key);
                text.append(key).append('=').append(value == null ? "" : value);
            }
        }
        String keyText = appKey + "&" + secret;
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(keyText.getBytes(UTF8), ALGORITHM));
            return toHex(mac.doFinal(text.toString().getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot sign with " + ALGORITHM, e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            out[i * 2] = digits[b >>> 4];
            out[i * 2 + 1] = digits[b & 0x0f];
        }
        return new String(out);
    }
}
