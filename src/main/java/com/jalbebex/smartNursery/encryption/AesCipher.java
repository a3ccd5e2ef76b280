/*
 * Encrypts and decrypts byte arrays with AES in ECB mode without padding, using the bytes of a
 * string as the key. Both methods check the key the same way. encrypt throws on a bad key or a
 * cipher error, while decrypt logs the problem and returns null.
 */
package com.jalbebex.smartNursery.encryption;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static byte[] encrypt(byte[] message, String keyString) throws Exception {
        if (keyString == null) {
            Log.e("Encryption", "Key null");
            throw new Exception("Key is NULL");
        }

        int keylen = keyString.length();
        // The check counts characters, but the key bytes come from getBytes with the platform
        // default charset, so a 16-character ASCII string gives a 16-byte AES-128 key.
        if (keylen % 16 != 0) {
            Log.e("Encryption", "Not div 16");
            throw new Exception("Not div 16");
        }

        byte[] keyData = keyString.getBytes();
        SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // With NoPadding the message length must be a whole number of 16-byte blocks or doFinal
        // throws; a 32-byte message gives 32 bytes back, while a 20-byte one fails.
        byte[] encryptedData = cipher.doFinal(message);
        return encryptedData;
    }


    /**
     * Returns null when the key is null, when its length is not a multiple of 16, or when
     * decryption throws, so callers must check for null.
     */
    public static byte[] decrypt(byte[] message, String keyString) {
        byte[] encryptedData = null;

        try {
            if (keyString == null) {
                Log.e("Encryption", "Key null");
            } else {

                int keylen = keyString.length();
                if (keylen % 16 != 0) {
                    Log.e("Encryption", "Not div 16");
                } else {

                    byte[] keyData = keyString.getBytes();
                    SecretKeySpec secretKey = new SecretKeySpec(keyData, "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    try {
                        encryptedData = cipher.doFinal(message);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("Encryption", "Error: " + ex.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Encryption", "Error 1: " + e.toString());
        }
        return encryptedData;
    }

}
