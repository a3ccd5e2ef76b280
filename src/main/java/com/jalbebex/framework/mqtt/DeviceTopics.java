/*
 * Derives the MQTT topic names for a device from its id string. buildTopicId uses a 16-character
 * slice of the id as an AES key, encrypts a fixed 16-byte block, maps the first 8 cipher bytes to
 * letters and appends them to another 12-character slice of the id. getSubTopic and getPubTopic
 * wrap that 20-character id as "dev/<id>/sub" or "dev/<id>/pub".
 */
package com.jalbebex.framework.mqtt;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Build subscribe and publish topic for mqtt
 * 
 */
public class DeviceTopics {

    private static byte[] encryptAes(byte[] key, byte[] input) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(input);
    }

    /**
     * Values of 128 and up map to an uppercase letter and lower values to a lowercase letter,
     * using c % 26; for example 200 % 26 = 18 gives 'S', and 65 % 26 = 13 gives 'n'.
     */
    private static char toLetter(char c) {
        if (c >= 128) {
            return (char) ((c % 26) + 'A');
        } else {
            return (char) ((c % 26) + 'a');
        }
    }

    private static String buildTopicId(String id) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The id needs at least 26 characters or substring throws; characters 10 to 25 give a
        // 16-byte, 128-bit key when they are ASCII, and other byte lengths make the cipher init
        // fail.
        String b = id.substring(10, 26);
        byte[] key = b.getBytes();
        byte[] input = new String("aaaaaaaaaaaaaaaa").getBytes();
        byte[] encrypt = encryptAes(key, input);

        StringBuilder topicId = new StringBuilder();
        // Characters 6 to 17 give the 12-character prefix, so with the 8 letters below the topic
        // id is 20 characters long.
        topicId.append(id.substring(6, 18));

        for (int i = 0; i < 8; i++) {
            // Masking with 0xff turns negative bytes into 128 to 255, which sends them to the
            // uppercase branch of toLetter.
            char oneByte = (char) (encrypt[i] & 0xff);
            topicId.append(toLetter(oneByte));
        }

        return topicId.toString();
    }

    public static String getSubTopic(String deviceId) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return "dev/" + buildTopicId(deviceId) + "/sub";
    }

    public static String getPubTopic(String deviceId) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return "dev/" + buildTopicId(deviceId) + "/pub";
    }
}
