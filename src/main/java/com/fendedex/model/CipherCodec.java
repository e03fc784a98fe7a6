/*
 * Encrypts and decrypts byte arrays with DES in CBC mode and PKCS5 padding. The key comes from the
 * string's bytes in the platform default charset, and both directions use the same fixed IV, so
 * data encrypted here decrypts here under the same key string. Any cipher error comes back as a
 * thrown exception.
 */
package com.fendedex.model;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 主要用于加解密（对称加密算法为DES）
 */
final class CipherCodec {

    /**
     * Fixed 8-byte IV, matching DES's block size, shared by both methods; with it the same
     * plaintext and key always yield the same ciphertext.
     */
    private static byte[] iv = { 91, 61, 86, 92, 20, 93, 39, 55 };

    /**
     * Input that is corrupt, or encrypted under a different key, typically fails the padding check
     * in doFinal and throws.
     */
    public static byte[] decrypt(byte[] data, String key) throws Exception {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

    /**
     * Output length is the input rounded up to the next multiple of 8, with a full 8-byte block
     * added when the input is already a multiple.
     */
    public static byte[] encrypt(byte[] data, String key) throws Exception {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

}
