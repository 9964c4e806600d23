package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.zeroturnaround.javarebel.preferences.FilePreferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Signs requests with this installation's own key, so a server can tell the installation's
 * requests apart from others'. The key pair is made on first use and kept in the preferences; it
 * proves the installation and is no licence key.
 */
final class InstallationSigner {
  private static final String PRIVATE_KEY_KEY = "installation-private-key";
  private static PrivateKey privateKey;

  private InstallationSigner() {
  }

  static byte[] sign(byte[] data) {
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey());
      signature.update(data);
      return signature.sign();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot sign with the installation key", e);
    }
  }

  private static synchronized PrivateKey privateKey() throws GeneralSecurityException {
    if (privateKey == null) {
      FilePreferences preferences = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
      String stored = preferences.get(PRIVATE_KEY_KEY);
      if (stored != null) {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(KeyEncoding.decode(stored)));
      } else {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        privateKey = generator.generateKeyPair().getPrivate();
        preferences.put(PRIVATE_KEY_KEY, KeyEncoding.encode(privateKey.getEncoded()));
      }
    }
    return privateKey;
  }
}
