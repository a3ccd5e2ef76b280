// Stand-in, under Robolectric, for the natives of tls/Utils (the tlspsk library): a key and IV of its own, not the hidden ones.
package com.jalbebex.tls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

/**
 * key() and iv() each give 16 random ASCII characters (an AES-128 key and a CBC IV once turned
 * into bytes), drawn once per run, so what is encrypted in a run can be decrypted in that run.
 */
@Implements(Utils.class)
public class ShadowUtils {

    private static final String KEY = randomAscii(16);
    private static final String IV = randomAscii(16);

    private static String randomAscii(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    @Implementation
    protected static String key() {
        return KEY;
    }

    @Implementation
    protected static String iv() {
        return IV;
    }
}
