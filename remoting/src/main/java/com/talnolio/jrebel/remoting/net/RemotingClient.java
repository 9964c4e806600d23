/*
 * Sends a deployment transaction to a remote server over HTTP as a series of POSTs: begin, then
 * file or batch uploads, then commit or rollback. Each request's metadata travels in x-rebel
 * headers. When server authentication is on, a password-based helper built once per client
 * encrypts and MACs the headers and encrypts bodies, and each response gets the same helper;
 * otherwise everything is sent in plain form. A static map shared by all instances records which
 * remote id each SHA-1 hash stands for.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.requests.RemotingResponse;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.a;
import com.talnolio.jrebel.remoting.util.c;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Provides client-side interface to remoting interface. Basically a wrapper around fixed HTTP interface, doing serialization related stuff.
 */
public class RemotingClient {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemotingClient.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemotingClient.class);

  /**
   * Process-wide map from the SHA-1 of a remote id to the id itself, shared by every client and
   * synchronized so that concurrent registrations go through the map's lock.
   */
  private static final Map<String, String> rebelHashesToRemoteIds = Collections.synchronizedMap(new HashMap<>());

  protected final Transaction                   transaction;
  protected final HttpClientHelper              httpClient;
  /**
   * SHA-1 of the configured remote id, or null when none is set. Wrapped requests send this hash
   * as the outer x-rebel-id, and the plain id travels only inside the encrypted headers.
   */
  protected final String                        remoteIdHash;
  private final Random random = new Random();
  /**
   * Null when server authentication is off; each send method checks this to choose between plain
   * and wrapped requests.
   */
  private final PasswordBasedSecurityHelper encryptionKey;

  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;

    RemoteServerConfiguration remoteServer = transaction.getRemoteServer();
    // The proxy lookup here only feeds this debug line.
    consoleLog.debug("Environment Opts proxy settings for URL ({}): {}", remoteServer.getUrl(), proxyHost(remoteServer.getUrl()));
    this.httpClient = new HttpClientHelper(remoteServer);
    this.encryptionKey = getEncryptionKey(remoteServer);
    String remoteId = transaction.getProject().getConf().getRemoteId();
    if (remoteId != null) {
      // Registering the hash lets getRemoteIdForHash map it back to the plain id later.
      remoteIdHash = RSAHelper.getSha1(remoteId);
      insertHashForRemoteId(remoteIdHash, remoteId);
    } else {
      remoteIdHash = null;
    }
  }

  private HttpHost proxyHost(URI uri) {
    return JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider().getProxyFor(uri);
  }

  private PasswordBasedSecurityHelper getEncryptionKey( RemoteServerConfiguration remoteServer) {
    if (remoteServer.isUseServerAuthentication()) {
      consoleLog.debug("Using password security");
      return new PasswordBasedSecurityHelper(remoteServer.getServerAuthenticationPassword());
    } else {
      consoleLog.debug("Security is not enabled");
      return null;
    }
  }

  public RemotingResponse beginTransaction() {
    return sendTransactionCommand("begin");
  }

  public RemotingResponse commitTransaction() {
    return sendTransactionCommand("commit");
  }

  public RemotingResponse rollbackTransaction() {
    return sendTransactionCommand("rollback");
  }

  public void close() {
    httpClient.close();
  }

  /**
   * Commit and rollback also name the transaction id, while begin adds the license, project name
   * and client version headers. A null deployment id becomes an empty string. Failures while
   * encrypting headers give IO_EXCEPTION, while transport failures surface from tryMakePostRequest
   * as CONNECTION_FAILURE.
   */
  private RemotingResponse sendTransactionCommand(String transactionCommand) {
    try {
      consoleLog.debug("Sending Transaction command: " + transactionCommand);

      BaseRemoteModule project = transaction.getProject();
      Map<String, String> headers = new HashMap<>();
      headers.put("x-rebel-id", project.getConf().getRemoteId());
      headers.put("x-rebel-transaction", transactionCommand);
      headers.put("x-rebel-deploymentId", StringUtils.trimToEmpty(transaction.getDeploymentId()));
      headers.put("x-rebel-sessionId", project.getSessionId());
      if (transactionCommand.equals("commit") || transactionCommand.equals("rollback")) {
        headers.put("x-rebel-transactionId", transaction.getId());
      }
      if (transactionCommand.equals("begin")) {
        // Must run after the session id is in the map, because the signature reads it back from
        // there.
        addIdeLicenseHeader(headers);
        headers.put("x-rebel-project-name", transaction.getProject().getName());
        headers.put("x-rebel-version", JRebelClientAdapter.getInstance().getClientSettings().getConfigVersion());
      }

      if (encryptionKey != null) {
        // From here on, headers holds only the wrapped form, so the command itself is readable
        // only after decryption.
        headers = encryptionKey.encryptHeaders(remoteIdHash, headers, null);
      }

      ClassicHttpResponse response = tryMakePostRequest(headers);
      return new RemotingResponse(response, encryptionKey);
    } catch (IOException e) {
      consoleLog.error(transaction.getLoggingPrefix() + "Error occurred when sending the request to server: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  private void addIdeLicenseHeader(Map<String, String> headers) {
    // The adjustment below widens the range to 0..100. For example, 37 with a valid license
    // becomes 38, 99 with a valid license becomes 100, and 42 without one becomes 43.
    int headerValue = random.nextInt(100); // number less than 100
    if (transaction.hasValidLicense()) {
      headerValue = headerValue % 2 == 0 ? headerValue : headerValue + 1;   // ensuring that headerValue is even number
    } else {
      headerValue = headerValue % 2 == 0 ? headerValue + 1 : headerValue;   // ensuring that headerValue is odd number
    }
    headers.put("x-rebel-lsl", String.valueOf(headerValue)); //even number for activated, odd number for trial/expired license
    // The signed data is the parity value and the session id joined by a semicolon, such as
    // "38;abc"; a missing session id becomes the text "null".
    String data = headers.get("x-rebel-lsl") + ";" + headers.get("x-rebel-sessionId");
    byte[] initialHash = c.a(data.getBytes());
    String signature = a.a(initialHash);
    headers.put("x-rebel-sig", signature);
    Map<String, String> additionalHeaders = transaction.getProject().getAdditionalHeaders();
    if (additionalHeaders != null) {
      // These are added after signing, so they override any earlier header of the same name,
      // including the session id and the signature.
      headers.putAll(additionalHeaders);
    }
  }

  /**
   * Maps I/O failures from the transport to CONNECTION_FAILURE, keeping them apart from the
   * IO_EXCEPTION used for other errors.
   */
  private ClassicHttpResponse tryMakePostRequest(Map<String, String> headers) {
    try {
      return httpClient.makePostRequest(headers, null);
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.CONNECTION_FAILURE, e.getMessage(), e);
    }
  }

  public RemotingResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = commonUploadHeaders();
    action.addMetadataHeaders(headers);
    try {
      byte[] content = null;
      // Deletions send no body, so content stays null and the MAC covers only the headers.
      if (action.opType != OpType.fileDeleted) {
        try (InputStream inputStream = action.rebelFile.getSource().getInputStream()) {
          // The content is compressed before it is encrypted, since ciphertext would not compress.
          content = IoUtil.encodeGzip(inputStream);
        }
      }
      if (encryptionKey != null) {
        if (content != null) {
          content = encryptionKey.getCipher().encrypt(content);
        }
        // The MAC is taken over the encrypted body, which is the same byte array that is posted.
        headers = encryptionKey.encryptHeaders(remoteIdHash, headers, content);
      }
      return new RemotingResponse(httpClient.makePostRequest(headers, content), encryptionKey);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: {}", e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  public RemotingResponse uploadBatch(byte[] serializedBatch) {
    Map<String, String> headers = commonUploadHeaders();
    headers.put("x-rebel-batch", "true");
    try {
      // The batch is always compressed; with security on, it is then encrypted and the ciphertext
      // is MACed, in the same order as in uploadFile.
      serializedBatch = IoUtil.encodeGzip(serializedBatch);
      if (encryptionKey != null) {
        serializedBatch = encryptionKey.getCipher().encrypt(serializedBatch);
        headers = encryptionKey.encryptHeaders(remoteIdHash, headers, serializedBatch);
      }
      return new RemotingResponse(httpClient.makePostRequest(headers, serializedBatch), encryptionKey);
    } catch (IOException e) {
      consoleLog.error("Remoting - file upload failed: {}", e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  @NotNull
  private Map<String, String> commonUploadHeaders() {
    // These headers are returned unwrapped, and callers encrypt them only after adding their own
    // entries. The deployment id goes in as is, unlike the trimmed value in
    // sendTransactionCommand.
    Map<String, String> headers = new HashMap<>();
    headers.put("x-rebel-id", transaction.getProject().getConf().getRemoteId());
    headers.put("x-rebel-transactionId", transaction.getId());
    headers.put("x-rebel-sessionId", transaction.getProject().getSessionId());
    headers.put("x-rebel-deploymentId", transaction.getDeploymentId());
    return headers;
  }

  /**
   * Keeps the first id recorded for a hash; later calls with the same hash leave the map
   * unchanged.
   */
  public static void insertHashForRemoteId(String remoteIdHash, String remoteId) {
    if (getRemoteIdForHash(remoteIdHash) == null) {
      log.trace("Remote id " + remoteId + " has hash " + remoteIdHash);
      rebelHashesToRemoteIds.put(remoteIdHash, remoteId);
    }
  }

  /**
   * Returns null for a hash that was never registered.
   */
  public static String getRemoteIdForHash(String remoteHash) {
      return rebelHashesToRemoteIds.get(remoteHash);
  }
}
