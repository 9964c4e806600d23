/*
 * Derives an AES key and an HMAC-SHA256 key from a shared password and a random per-instance salt,
 * then uses them to wrap a request's headers. The header map is serialized and encrypted, and a
 * MAC covers it together with the body. The salt travels in the output headers so the receiver can
 * derive the same keys. Decryption reverses the steps and deserializes through a class whitelist.
 * Both keys and the salt are fixed at construction, so every message from one instance shares
 * them.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.crypto.ExtendedHMac;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class PasswordBasedSecurityHelper {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(PasswordBasedSecurityHelper.class);
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);
    private static final SecureRandom rng = new SecureRandom();
    /**
     * Iteration count for the PKCS#12 key derivation; both sides must use the same value, or the
     * derived keys differ.
     */
    public static final int KDF_ITER_COUNT = 50 * 1000;
    /**
     * Only these classes may appear in a decrypted header stream, which is enough for a map of
     * strings; any other class makes deserialization fail.
     */
    private static final Set<String> HEADER_CLASSES = new HashSet<String>(Arrays.asList(
            HashMap.class.getName(),
            LinkedHashMap.class.getName(),
            TreeMap.class.getName(),
            String.class.getName()));
    private final String salt;
    private final KeyParameter macKey;
    private final AESCipher cipher;

    public PasswordBasedSecurityHelper(String password) {
        SHA256Digest hashDigest = new SHA256Digest();
        // The salt has the SHA-256 block length of 64 bytes, which is sent as 128 hex characters.
        byte[] saltBytes = new byte[hashDigest.getByteLength()];
        rng.nextBytes(saltBytes);
        this.salt = IoUtil.toHex(saltBytes);
        PKCS12ParametersGenerator pkcs12ParametersGenerator = new PKCS12ParametersGenerator(hashDigest);
        // Both keys come from this one generator. PKCS#12 derives cipher material and MAC material
        // with different purpose IDs, so the two keys differ even though they share the password
        // and salt.
        pkcs12ParametersGenerator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()),
                                       saltBytes, KDF_ITER_COUNT);
        macKey = getHmacSHA256Key(pkcs12ParametersGenerator);
        cipher = new AESCipher(getAesKey(pkcs12ParametersGenerator).getKey());
    }

    public AESCipher getCipher() {
        return cipher;
    }

    /**
     * Reverses the wrapping: hex-decodes the data, strips the IV and decrypts, then deserializes
     * through the whitelisting stream. Any failure, including a rejected class, is logged and
     * rethrown as an IO_EXCEPTION RemotingException.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> decryptHeaders(String headersData) {
        try {
            byte[] headersDataBytes = IoUtil.fromHex(headersData);
            byte[] decrypted = getCipher().decrypt(headersDataBytes);
            ObjectInputStream ois = headerInputStream(new ByteArrayInputStream(decrypted));
            Map<String, String> header = (Map<String, String>) ois.readObject();
            ois.close();
            return header;
        } catch (Exception e) {
            consoleLog.error("Failed to decrypt headers: " + e.getMessage());
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
        }
    }

    /**
     * Returns a new map that replaces the caller's headers rather than adding to them. It holds
     * the encrypted headers and the MAC as hex, the salt, and, when id is non-null, the request
     * flag and the id. The MAC covers the encrypted header bytes first and then the body as given,
     * so a receiver must feed them in the same order; a null body adds nothing.
     */
    public Map<String, String> encryptHeaders(String id, Map<String, String> headers, byte[] body)
            throws IOException {
        byte[] serialized = encryptHeaders(headers);
        ExtendedHMac hmac = hmacSHA256();
        hmac.update(serialized);
        if (body != null) {
            hmac.update(body);
        }
        Map<String, String> result = new HashMap<String, String>();
        if (id != null) {
            result.put("x-rebel-request", "true");
            result.put("x-rebel-id", id);
        }
        result.put("x-rebel-salt", salt);
        result.put("x-rebel-headers", IoUtil.toHex(serialized));
        result.put("x-rebel-mac", IoUtil.toHex(hmac.doFinal()));
        return result;
    }

    private byte[] encryptHeaders(Map<String, String> headers) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos);) {
            oos.writeObject(headers);
        }
        byte[] serialized = baos.toByteArray();
        log.debug("serialized headers {}", IoUtil.toHex(serialized));
        return getCipher().encrypt(serialized);
    }

    /**
     * Overrides class resolution so that each class named in the stream is checked against
     * HEADER_CLASSES before it is loaded.
     */
    private static ObjectInputStream headerInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!HEADER_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in headers");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private ExtendedHMac hmacSHA256() {
        ExtendedHMac hmac = new ExtendedHMac(new SHA256Digest());
        hmac.init(macKey);
        return hmac;
    }

    /**
     * Derives a 256-bit cipher key (32 bytes times 8) from the generator's password and salt.
     */
    private KeyParameter getAesKey(PKCS12ParametersGenerator generator) {
        // key length in bits, taken from the AES key size
        return (KeyParameter) generator.generateDerivedParameters(AESCipher.KEY_SIZE * 8);
    }

    private KeyParameter getHmacSHA256Key(PKCS12ParametersGenerator generator) {
        // 64 bytes times 8 gives a 512-bit MAC key.
        return (KeyParameter) generator.generateDerivedMacParameters(new SHA256Digest().getByteLength() * 8);
    }
}
