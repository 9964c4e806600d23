package com.talnolio.jrebel.remoting.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.RemoteServerStandIn;

class RemotingClientTest {
  @TempDir
  Path temp;

  private RemoteServerStandIn standIn(String password) throws IOException {
    return new RemoteServerStandIn(0, temp.resolve("remote").toFile(), password);
  }

  private static RemotingClient begin(int port, String password) {
    Transaction transaction = new Transaction(new RemoteServerConfiguration(URI.create("http://localhost:" + port + "/"), password),
        new BaseRemoteModule("demo", "remote-id", "session-1", null), "deployment-1", false);
    RemotingClient client = new RemotingClient(transaction);
    transaction.setId(client.beginTransaction().getHeader("x-rebel-transactionId"));
    return client;
  }

  private RebelAction action(OpType opType, String path, String content) throws IOException {
    Path local = temp.resolve("local").resolve(path);
    Files.createDirectories(local.getParent());
    Files.writeString(local, content);
    return new RebelAction(opType, new RebelFile(path, local.toFile()));
  }

  private static byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  private void uploadCommitAndRollBack(String password) throws IOException {
    try (RemoteServerStandIn standIn = standIn(password)) {
      Path remote = temp.resolve("remote");
      RemotingClient client = begin(standIn.port(), password);
      client.uploadFile(action(OpType.fileChanged, "a.txt", "alpha"));
      client.uploadFile(action(OpType.fileChanged, "dir/b.txt", "beta"));
      client.uploadBatch(serialize(new HashMap<>(Map.of("c.txt", "gamma".getBytes()))));
      assertFalse(Files.exists(remote.resolve("a.txt")));
      assertEquals(200, client.commitTransaction().getStatus());
      assertEquals("alpha", Files.readString(remote.resolve("a.txt")));
      assertEquals("beta", Files.readString(remote.resolve("dir/b.txt")));
      assertEquals("gamma", Files.readString(remote.resolve("c.txt")));

      RemotingClient second = begin(standIn.port(), password);
      second.uploadFile(action(OpType.fileChanged, "a.txt", "changed"));
      // Rollback drops the second transaction's pending upload, so a.txt keeps the committed text
      // "alpha".
      assertEquals(200, second.rollbackTransaction().getStatus());
      assertEquals("alpha", Files.readString(remote.resolve("a.txt")));
    }
  }

  @Test
  void uploadsAppearOnCommitAndRollbackChangesNothing() throws IOException {
    uploadCommitAndRollBack(null);
  }

  @Test
  void sameWithServerAuthentication() throws IOException {
    uploadCommitAndRollBack("secret");
  }

  @Test
  void wrongPasswordIsRefused() throws IOException {
    try (RemoteServerStandIn standIn = standIn("secret")) {
      Transaction transaction = new Transaction(new RemoteServerConfiguration(URI.create("http://localhost:" + standIn.port() + "/"), "wrong"),
          new BaseRemoteModule("demo", null, "session-1", null), null, false);
      assertEquals(403, new RemotingClient(transaction).beginTransaction().getStatus());
    }
  }

  @Test
  void deletedFileIsRemoved() throws IOException {
    try (RemoteServerStandIn standIn = standIn(null)) {
      RemotingClient client = begin(standIn.port(), null);
      client.uploadFile(action(OpType.fileChanged, "a.txt", "alpha"));
      client.commitTransaction();
      client = begin(standIn.port(), null);
      client.uploadFile(action(OpType.fileDeleted, "a.txt", ""));
      client.commitTransaction();
      assertFalse(Files.exists(temp.resolve("remote/a.txt")));
    }
  }

  @Test
  void remoteIdHashKeepsTheFirstId() {
    String hash = RSAHelper.getSha1("first-id");
    // A second insert for the same hash must not replace the id stored first.
    RemotingClient.insertHashForRemoteId(hash, "first-id");
    RemotingClient.insertHashForRemoteId(hash, "another-id");
    assertEquals("first-id", RemotingClient.getRemoteIdForHash(hash));
  }

  @Test
  void encryptedHeadersRoundTripAndTamperedMacIsRefused() throws IOException {
    PasswordBasedSecurityHelper helper = new PasswordBasedSecurityHelper("secret");
    Map<String, String> headers = new HashMap<>(Map.of("x-rebel-transaction", "begin"));
    Map<String, String> encrypted = helper.encryptHeaders("hash", headers, null);
    assertEquals(headers, helper.decryptHeaders(encrypted.get("x-rebel-headers")));
    try (RemoteServerStandIn standIn = standIn("secret")) {
      HttpClientHelper http = new HttpClientHelper(new RemoteServerConfiguration(URI.create("http://localhost:" + standIn.port() + "/"), "secret"));
      assertEquals(200, http.makePostRequest(encrypted, null).getCode());
      encrypted.put("x-rebel-mac", IoUtil.toHex(new byte[32]));
      assertEquals(403, http.makePostRequest(encrypted, null).getCode());
    }
  }

  @Test
  void headerMapWithAnotherClassIsRejected() throws IOException {
    PasswordBasedSecurityHelper helper = new PasswordBasedSecurityHelper("secret");
    // The map holds an Integer value rather than header strings and is encrypted with the helper's
    // own cipher; the test expects decryptHeaders to refuse it with IO_EXCEPTION.
    String data = IoUtil.toHex(helper.getCipher().encrypt(serialize(new HashMap<>(Map.of("count", 1)))));
    assertEquals(RemotingException.ErrorCode.IO_EXCEPTION,
        assertThrows(RemotingException.class, () -> helper.decryptHeaders(data)).getErrorCode());
  }

  @Test
  void refusedConnectionIsConnectionFailure() throws IOException {
    int port;
    try (RemoteServerStandIn standIn = standIn(null)) {
      port = standIn.port();
    }
    assertEquals(RemotingException.ErrorCode.CONNECTION_FAILURE,
        assertThrows(RemotingException.class, () -> begin(port, null)).getErrorCode());
  }
}
