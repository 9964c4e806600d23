/*
 * Checks how RebelConf resolves settings: a system property wins over the properties file in the
 * base directory, an absent key gives the caller's default, and an unparseable value gives the
 * default. The static block writes that file into a temp directory and sets the system properties
 * before any test runs. Tests that set further properties clear them in finally, so the other
 * tests see the starting state.
 */
package com.talnolio.javarebel.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RebelConfTest {
  private static final Path BASE;

  // RebelConf reads its file and some values once, when it loads: set up before that.
  static {
    try {
      BASE = Files.createTempDirectory("rebel-base");
      Files.writeString(BASE.resolve(RebelProperties.REBEL_PROPERTIES_FILENAME),
          "rebel.user=file-user\nrebel.stats.time=soon\nrebel.from.file=file\nrebel.both=file\n");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    System.setProperty(RebelProperties.PROPERTY_REBEL_BASE, BASE.toString());
    // rebel.both is also in the file, so systemPropertyWinsOverTheFile can tell which source wins.
    System.setProperty("rebel.both", "system");
    System.setProperty("rebel.ide.featureflag", "true");
  }

  @Test
  void readsSystemPropertiesTheFileAndDefaults() {
    assertTrue(RebelConf.isFeatureFlagEnabled());
    assertEquals("file-user", RebelConf.getRebelUser());
    assertEquals("fallback", RebelConf.getString("rebel.absent", "fallback"));
    assertEquals(5L, RebelConf.getLong("rebel.absent", 5L));
  }

  @Test
  void systemPropertyWinsOverTheFile() {
    assertEquals("system", RebelConf.getProperty("rebel.both"));
    assertEquals("file", RebelConf.getProperty("rebel.from.file"));
  }

  @Test
  void unparseableValueGivesTheDefault() {
    // The file sets a non-numeric time value, and turnaroundTime is expected to give 146 here.
    assertEquals(146, RebelConf.turnaroundTime());
    // These keys appear nowhere else in the class, so leaving them set does not affect the other
    // tests.
    System.setProperty("rebel.test.number", "12a");
    System.setProperty("rebel.test.flag", "yes");
    assertEquals(3, RebelConf.getInteger("rebel.test.number", 3));
    assertTrue(RebelConf.getBooleanOrDefault("rebel.test.flag", true));
  }

  @Test
  void testStorageIsReadOnEachCall() {
    assertFalse(RebelConf.useTestStorage());
    System.setProperty(RebelProperties.PROPERTY_REBEL_METRICS_TEST, "true");
    try {
      // The metrics-test property is read again on each call, not fixed when the class loaded.
      assertTrue(RebelConf.useTestStorage());
    } finally {
      System.clearProperty(RebelProperties.PROPERTY_REBEL_METRICS_TEST);
    }
  }

  @Test
  void anyOneLicensingPropertyIsEnough() {
    assertFalse(RebelConf.hasAnyLicensingProperty());
    System.setProperty(RebelProperties.PROPERTY_REBEL_LICENSE_EMAIL, "");
    try {
      // Setting one licensing property, the email, is enough to make the check true.
      assertTrue(RebelConf.hasAnyLicensingProperty());
    } finally {
      System.clearProperty(RebelProperties.PROPERTY_REBEL_LICENSE_EMAIL);
    }
  }

  @Test
  void metadataDirIsTheBaseUnlessSetAndIsCreated() {
    assertEquals(BASE.toFile(), RebelFileLayout.getPreferredMetaDataDir());
    File metadata = BASE.resolve("meta/data").toFile();
    System.setProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH, metadata.getPath());
    try {
      // Once the metadata path property is set it replaces the base, and the call creates the
      // directory, which did not exist before.
      assertEquals(metadata, RebelFileLayout.getPreferredMetaDataDir());
      assertTrue(metadata.isDirectory());
    } finally {
      System.clearProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH);
    }
  }
}
