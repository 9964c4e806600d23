/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, under one key fixed
 * at construction, and supplies random keys and IVs from a shared SecureRandom. Each encrypt call
 * draws a fresh IV and puts it in front of the ciphertext. Decrypt reads the IV back from the
 * first 16 bytes, so both sides need to share only the key.
 */
package com.talnolio.jrebel.remoting.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {

    public static final int KEY_SIZE = 32; // in bytes (for 256 bits)

    private static final int IV_SIZE = 16; // in bytes (for 128 bits)
    private static final SecureRandom secureRandom = new SecureRandom();

    public static byte[] generateKey() {
        byte[] key = new byte[AESCipher.KEY_SIZE];
        secureRandom.nextBytes(key);
        return key;
    }

    public static byte[] generateIV() {
        byte[] iv = new byte[AESCipher.IV_SIZE];
        secureRandom.nextBytes(iv);
        return iv;
    }

    private final byte[] key;

    /**
     * The key is cloned, so later changes to the caller's array do not affect this cipher. Its
     * length must be one AES accepts (16, 24 or 32 bytes), or both encrypt and decrypt throw.
     */
    public AESCipher(byte[] key) {
        this.key = key.clone();
    }

    public byte[] encrypt(byte[] data) {
        try {
            final byte[] iv = generateIV();
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
            final byte[] encrypted = cipher.doFinal(data);
            // The output is the 16 IV bytes followed by the ciphertext, which padding rounds up to
            // the next multiple of 16. For example, 20 input bytes give 32 ciphertext bytes and 48
            // bytes in all, and empty input gives 32 bytes in all.
            final byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            // Input shorter than 16 bytes makes the second copyOfRange throw. That error, a wrong
            // key and bad padding all surface as a RuntimeException.
            final byte[] iv = Arrays.copyOfRange(data, 0, IV_SIZE);
            final byte[] encrypted = Arrays.copyOfRange(data, IV_SIZE, data.length);
            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
