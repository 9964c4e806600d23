/*
 * Runs Example.main against local servers from the stubs package, with every setting passed in as
 * system properties and System.out captured. It then checks the printed lines and the file that
 * the remote server received.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LicenseServerStandIn;
import stubs.RemoteServerStandIn;

class ExampleTest {

  @Test
  void exampleRunsAgainstTheStandIns(@TempDir Path temp) throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream console = System.out;
    try (LicenseServerStandIn license = new LicenseServerStandIn(0);
         RemoteServerStandIn remote = new RemoteServerStandIn(0, temp.resolve("remote").toFile(), "secret")) {
      System.setProperty("rebel.metadata.path", temp.resolve("metadata").toString());
      System.setProperty("rebel.license.url", "http://localhost:" + license.port() + "/example-token");
      System.setProperty("example.remote.url", "http://localhost:" + remote.port() + "/");
      System.setProperty("example.remote.password", "secret");
      // Autoflush keeps every println in the buffer even if main throws partway through.
      System.setOut(new PrintStream(printed, true));
      Example.main(new String[0]);
    } finally {
      // Restores the real console even when main fails, so later tests print normally.
      System.setOut(console);
    }
    String output = printed.toString();
    assertTrue(output.contains("License server refused: " + LicenseServerStandIn.REFUSAL), output);
    assertTrue(output.contains("decrypted back to \"a secret text\""), output);
    assertTrue(output.contains("committed with status 200"), output);
    // The upload's relative path example/Changed.txt appears under the remote server's directory.
    assertTrue(temp.resolve("remote/example/Changed.txt").toFile().isFile());
    assertTrue(output.contains("Notification: Example notification"), output);
    assertTrue(output.contains("Activation panel: IN_PROGRESS"), output);
  }
}
