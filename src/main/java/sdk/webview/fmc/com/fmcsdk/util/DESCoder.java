/*
 * Encrypts a string with single DES in ECB mode with PKCS5 padding under the constant KEY. The
 * ciphertext is then Base64-encoded without line breaks and returned as bytes.
 */
package sdk.webview.fmc.com.fmcsdk.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密后 Base64 编码
 */
public class DESCoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    // 固定的 8 字节 DES 密钥
    private static final String KEY = "fmc@sdk!";

    public static byte[] encodeToBase64(String data) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            // DESKeySpec takes the first 8 bytes of the key bytes as the DES key.
            SecretKey key = factory.generateSecret(new DESKeySpec(KEY.getBytes(UTF_8)));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding rounds up to the next multiple of 8 bytes. Example: a 5-byte UTF-8
            // input gives 8 ciphertext bytes, which become 12 Base64 characters.
            byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
            return Base64.encode(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any crypto failure becomes an unchecked IllegalStateException, so callers need no
            // checked catch.
            throw new IllegalStateException("DES encode failed", e);
        }
    }
}
