/*
 * Reads an encrypted auth token from the response's data object and can turn it into plain text
 * with AES in CBC mode. getAuthToken returns the token still encoded. decryptAuthToken hands an id
 * to the nested holder, which builds the key from the id, URL-safe Base64-decodes the token,
 * splits off the IV and decrypts the rest. Any failure along the way comes back as an empty string
 * rather than an exception.
 */
package com.jalbebex.framework.api.response;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;
import com.jalbebex.framework.logging.AppLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthTokenResponse extends BaseResponse {

    @SerializedName("data")
    private EncryptedToken data;

    /**
     * Needs the JSON to have carried a data object; otherwise data is null here.
     */
    public String getAuthToken() {
        return data.getEncryptedAuthToken();
    }

    public String decryptAuthToken(String id) {
        return data.decrypt(id);
    }

    class EncryptedToken {

        @SerializedName("encryptedAuthToken")
        private String encryptedAuthToken;

        public String getEncryptedAuthToken() {
            return encryptedAuthToken;
        }

        public String decrypt(String id) {
            String decryptedString = "";

            // An id shorter than 18 characters cannot supply characters 2 to 17, so it returns ""
            // before any decoding.
            if(TextUtils.isEmpty(id) || id.length() < 18) {
                return decryptedString;
            }

            try {
                // Key is taken from characters 2..17 of the id
                final String keyAsString =  id.substring(2, 18);

                // An id of 20 ASCII characters yields 16 key characters and so 16 key bytes, which
                // AES takes as a 128-bit key. getBytes uses the platform charset, so other
                // characters can change the length and make init fail.
                final byte[] decrypt = aesDecrypt(Base64.decode(encryptedAuthToken, Base64.URL_SAFE), keyAsString.getBytes());

                if (decrypt != null) {
                    decryptedString = new String(decrypt);
                }
            } catch (Exception e) {
                AppLog.error("Decrypt error", e.getMessage());
            }
            return decryptedString;
        }

        private byte[] aesDecrypt(byte[] encryptedIvText, byte[] keyBytes) {
            byte[] ivBytes;
            byte[] encrypted;
            byte[] original = null;
            try {
                // first 16 bytes are the IV, the rest is the cipher text
                ivBytes = new byte[16];
                // Input under 16 bytes gives a negative length here, which throws and ends in
                // null. With NoPadding the cipher text must be a multiple of 16 bytes: for
                // example, 48 decoded bytes give a 16-byte IV and 32 bytes to decrypt.
                encrypted = new byte[encryptedIvText.length - 16];
                System.arraycopy(encryptedIvText, 0, ivBytes, 0,
                        ivBytes.length);
                System.arraycopy(encryptedIvText, ivBytes.length, encrypted,
                        0, encrypted.length);
                SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec,
                        new IvParameterSpec(ivBytes));
                original = cipher.doFinal(encrypted);
            } catch (Exception e) {
                Log.e("Decrypt Error", "Wrong encrypted text received: " + e);
            }
            return original;
        }
    }
}
