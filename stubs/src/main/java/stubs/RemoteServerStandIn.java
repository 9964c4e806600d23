/*
 * STAND-IN for the remote server that the remoting client uploads to, for tests and the example
 * only. It keeps each transaction's uploads until commit and then writes them into its directory.
 * With a password it checks and decrypts requests and encrypts its answers' headers as the client
 * does: keys from the password and the request's salt (PKCS12, SHA-256, 50,000 rounds), AES-CBC
 * with the IV in front, HMAC-SHA256 over the encrypted headers and the body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class RemoteServerStandIn extends StandInServer {
  private static final HexFormat HEX = HexFormat.of();
  private static final List<String> ALLOWED_CLASSES = Arrays.asList(
      HashMap.class.getName(), LinkedHashMap.class.getName(), String.class.getName(), byte[].class.getName());

  private final Path dir;
  private final String password;
  /** Per open transaction, its uploads by path; a null content deletes the file. */
  private final Map<String, Map<String, byte[]>> transactions = new ConcurrentHashMap<>();

  /**
   * Starts serving on the loopback address; port 0 takes a free port.
   *
   * @param password null for a server without authentication
   */
  public RemoteServerStandIn(int port, File dir, String password) throws IOException {
    this.dir = dir.toPath().toAbsolutePath().normalize();
    this.password = password;
    Files.createDirectories(this.dir);
    serve(port);
  }

  @Override
  protected void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    Map<String, String> headers = new HashMap<>();
    byte[][] keys = null;
    try {
      if (password != null) {
        String salt = exchange.getRequestHeaders().getFirst("x-rebel-salt");
        byte[] encrypted = HEX.parseHex(exchange.getRequestHeaders().getFirst("x-rebel-headers"));
        keys = deriveKeys(password, HEX.parseHex(salt));
        byte[] mac = HEX.parseHex(exchange.getRequestHeaders().getFirst("x-rebel-mac"));
        if (!MessageDigest.isEqual(mac, mac(keys[1], encrypted, body))) {
          answer(exchange, 403, "Refused: wrong password or MAC", null);
          return;
        }
        readObject(aes(Cipher.DECRYPT_MODE, keys[0], encrypted), Map.class).forEach((k, v) -> headers.put(((String) k).toLowerCase(), (String) v));
        body = body.length > 0 ? aes(Cipher.DECRYPT_MODE, keys[0], body) : body;
      } else {
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
      }
      Map<String, String> result = new HashMap<>();
      String transactionId = headers.get("x-rebel-transactionid");
      String command = headers.get("x-rebel-transaction");
      Map<String, byte[]> uploads = transactionId != null ? transactions.get(transactionId) : null;
      if ("begin".equals(command)) {
        transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, new LinkedHashMap<>());
        result.put("x-rebel-transactionId", transactionId);
      } else if (uploads == null) {
        answer(exchange, 404, "No such transaction", null);
        return;
      } else if ("rollback".equals(command)) {
        transactions.remove(transactionId);
      } else if ("commit".equals(command)) {
        transactions.remove(transactionId);
        for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
          apply(upload.getKey(), upload.getValue());
        }
      } else if ("true".equals(headers.get("x-rebel-batch"))) {
        readObject(gunzip(body), Map.class).forEach((path, content) -> uploads.put((String) path, (byte[]) content));
      } else {
        uploads.put(headers.get("x-rebel-path"), "fileDeleted".equals(headers.get("x-rebel-op")) ? null : gunzip(body));
      }
      answer(exchange, 200, "OK", keys != null ? Map.of("x-rebel-headers", HEX.formatHex(aes(Cipher.ENCRYPT_MODE, keys[0], serialize(result)))) : result);
    } catch (GeneralSecurityException | IOException | RuntimeException | ClassNotFoundException e) {
      answer(exchange, 400, "Refused: " + e, null);
    }
  }

  private void apply(String path, byte[] content) throws IOException {
    Path target = dir.resolve(path).normalize();
    if (!target.startsWith(dir)) {
      throw new IOException("Path outside the directory: " + path);
    }
    if (content == null) {
      Files.deleteIfExists(target);
    } else {
      Files.createDirectories(target.getParent());
      Files.write(target, content);
    }
  }

  /** The AES key and the MAC key, derived as the client derives them. */
  private static byte[][] deriveKeys(String password, byte[] salt) {
    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(new SHA256Digest());
    generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, 50 * 1000);
    return new byte[][] {
        ((KeyParameter) generator.generateDerivedParameters(256)).getKey(),
        // The client sizes the MAC key by the digest's block length (64 bytes), not its output.
        ((KeyParameter) generator.generateDerivedMacParameters(new SHA256Digest().getByteLength() * 8)).getKey()};
  }

  private static byte[] mac(byte[] key, byte[] headers, byte[] body) {
    HMac hmac = new HMac(new SHA256Digest());
    hmac.init(new KeyParameter(key));
    hmac.update(headers, 0, headers.length);
    hmac.update(body, 0, body.length);
    byte[] result = new byte[hmac.getMacSize()];
    hmac.doFinal(result, 0);
    return result;
  }

  /** AES-CBC with the 16-byte IV in front of the ciphertext. */
  private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    if (mode == Cipher.DECRYPT_MODE) {
      cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
      return cipher.doFinal(data, 16, data.length - 16);
    }
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    byte[] encrypted = cipher.doFinal(data);
    byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
    System.arraycopy(encrypted, 0, result, 16, encrypted.length);
    return result;
  }

  private static byte[] gunzip(byte[] data) throws IOException {
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return in.readAllBytes();
    }
  }

  private static byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  /** Reads only maps of strings and byte arrays. */
  private static <T> T readObject(byte[] data, Class<T> type) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ALLOWED_CLASSES.contains(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class");
        }
        return super.resolveClass(desc);
      }
    }) {
      return type.cast(in.readObject());
    }
  }

  private static void answer(HttpExchange exchange, int status, String text, Map<String, String> headers) throws IOException {
    if (headers != null) {
      headers.forEach(exchange.getResponseHeaders()::set);
    }
    send(exchange, status, text.getBytes());
  }

  /**
   * Usage: RemoteServerStandIn PORT DIRECTORY [PASSWORD]
   */
  public static void main(String[] args) throws IOException {
    RemoteServerStandIn standIn = new RemoteServerStandIn(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    System.out.println("Remote-server stand-in on http://localhost:" + standIn.port() + "/ writing into " + standIn.dir);
  }
}
