/*
 * Walks through the library end to end in one main method: it validates with the license server,
 * round-trips text through a password-derived AES cipher, runs one remote transaction that uploads
 * a changed file, shows one notification through a console renderer, and builds an activation
 * panel for a pending status. Each step prints one line, which ExampleTest looks for. The remote
 * steps depend on order: begin comes first, its answer supplies the transaction id, then the
 * upload and the commit follow, and close ends the run.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.crypto.AESCipher;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RebelFile;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;

/**
 * Calls the library's parts as an IDE plug-in does, against the stand-ins: the license server
 * named by rebel.license.url and the remote server named by example.remote.url (with
 * example.remote.password when it uses one).
 */
public final class Example {

  private Example() {
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Setting rebel.stats.time: " + RebelConf.turnaroundTime() + ", user: " + RebelConf.getRebelUser());

    LicenseServer licenseServer = new LicenseServer();
    // A refusal is printed and does not stop the run, so the later steps still run against a
    // license server that says no.
    try {
      licenseServer.validate();
      System.out.println("License server: valid");
    } catch (LicenseException e) {
      System.out.println("License server refused: " + e.getMessage());
    }

    AESCipher cipher = new PasswordBasedSecurityHelper("example password").getCipher();
    byte[] encrypted = cipher.encrypt("a secret text".getBytes(StandardCharsets.UTF_8));
    // Printing both the ciphertext length and the decrypted text shows the round trip worked with
    // the same cipher.
    System.out.println("AES with a password-derived key: " + encrypted.length + " bytes, decrypted back to \""
        + new String(cipher.decrypt(encrypted), StandardCharsets.UTF_8) + "\"");

    URI remoteUrl = URI.create(System.getProperty("example.remote.url", "http://localhost:8282/"));
    // The password property is null when unset, which leaves the configuration without server
    // authentication.
    Transaction transaction = new Transaction(new RemoteServerConfiguration(remoteUrl, System.getProperty("example.remote.password")),
        new BaseRemoteModule("example", "example-project", "session-1", null), "deployment-1", false);
    RemotingClient remoting = new RemotingClient(transaction);
    // The id the server returns in begin's x-rebel-transactionId header is set on the transaction
    // before any upload or commit.
    transaction.setId(remoting.beginTransaction().getHeader("x-rebel-transactionId"));
    File changed = File.createTempFile("Changed", ".txt");
    Files.writeString(changed.toPath(), "changed by the example");
    // Sent as a fileChanged action under the relative path example/Changed.txt, with the temporary
    // file as its content.
    remoting.uploadFile(new RebelAction(OpType.fileChanged, new RebelFile("example/Changed.txt", changed)));
    System.out.println("Remote server: transaction " + transaction.getId() + " committed with status "
        + remoting.commitTransaction().getStatus() + ", example/Changed.txt uploaded");
    remoting.close();

    // The latch lets main wait for the renderer to print; await gives up after five seconds
    // without failing, so main goes on either way.
    CountDownLatch shown = new CountDownLatch(1);
    UserNotifications notifications = UserNotifications.getInstance();
    notifications.addUserNotificationRenderer((context, notification) -> {
      System.out.println("Notification: " + notification.getMessage(true));
      shown.countDown();
    });
    notifications.startNotification(Repeat.ONCE, Area.IDE, Level.INFO).message("Example notification").delay(100).show();
    shown.await(5, TimeUnit.SECONDS);

    int pending = licenseServer.getPendingStatus();
    // The license server's pending status and the REBEL_CLIENT_PENDING message are wrapped as an
    // activation failure inside an invalid LicensingStatus, which the panel turns into a type and
    // a text.
    ActivationStatus activation = new ActivationStatus(
        new Licensing.ActivationException(pending, null, ResultMessages.messageFor("REBEL_CLIENT_PENDING")));
    ActivationPanelMessage panel = new ActivationPanelMessage(new LicensingStatus(false, null, activation));
    System.out.println("Activation panel: " + panel.getType() + ": " + panel.getText());
  }
}
