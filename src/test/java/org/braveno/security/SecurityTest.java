/*
 * Tests the Security callouts through OSBDataSource. Key encryption must be standard
 * AES/CBC/PKCS5Padding under the class's own _PASSWORD and _IV. Certificate encryption must
 * produce CMS enveloped data addressed to the keystore's certificate. Both must decrypt back to
 * the input, and bad or empty input must be refused. Each round trip runs on both INPUTS.
 */
package org.braveno.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.activation.DataSource;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.braveno.OSBDataSource;
import org.junit.jupiter.api.Test;

class SecurityTest {

  /** A short text, and one longer than the 16384 bytes that the callouts read at a time. */
  private static final byte[][] INPUTS = {"Δελτίο δαπανών".getBytes(StandardCharsets.UTF_8), new byte[40000]};

  private static DataSource source(byte[] bytes) throws IOException {
    return new OSBDataSource(new ByteArrayInputStream(bytes));
  }

  private static byte[] bytes(DataSource source) throws IOException {
    return source.getInputStream().readAllBytes();
  }

  @Test
  void keyRoundTripIsAes256CbcWithTheClassesKeyAndIv() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The test builds its own cipher from the class's key and IV, so the ciphertext must be what
    // standard decryption accepts, not merely what DecryptWithKey undoes.
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Security._PASSWORD, "AES"), new IvParameterSpec(Security._IV));
    // The second input, 40000 zero bytes, takes three 16384-byte reads (16384 + 16384 + 7232), so
    // content spanning read boundaries is covered.
    for (byte[] input : INPUTS) {
      DataSource encrypted = Security.EncryptWithKey(source(input));
      assertArrayEquals(input, cipher.doFinal(bytes(encrypted)));
      assertArrayEquals(input, bytes(Security.DecryptWithKey(encrypted)));
    }
  }

  @Test
  void theClassHoldsNeitherTheKeyNorTheKeystorePassword() throws IOException {
    // The compiled class is read as ISO-8859-1 so that each byte maps to one char, letting
    // contains search for the key and the password as text among the class bytes.
    String code = new String(Security.class.getResourceAsStream("Security.class").readAllBytes(), StandardCharsets.ISO_8859_1);
    assertFalse(code.contains(new String(Security._PASSWORD, StandardCharsets.UTF_8)));
    assertFalse(code.contains(Security.password));
  }

  @Test
  void decryptWithKeyRefusesWhatIsNotItsCiphertext() {
    assertThrows(GeneralSecurityException.class, () -> Security.DecryptWithKey(source("not ciphertext".getBytes())));
  }

  @Test
  void certificateRoundTripIsEnvelopedForTheKeystoresCertificate() throws Exception {
    JceKeyTransRecipientId recipient = new JceKeyTransRecipientId((X509Certificate) Security.keyPair.get("X509Certificate"));
    for (byte[] input : INPUTS) {
      DataSource encrypted = Security.EncryptWithCertificate(source(input));
      // get(recipient) is null unless a recipient info names the certificate's issuer and serial
      // number.
      assertNotNull(new CMSEnvelopedData(bytes(encrypted)).getRecipientInfos().get(recipient));
      assertArrayEquals(input, bytes(Security.DecryptWithCertificate(encrypted)));
    }
  }

  @Test
  void certificateRefusesEmptyContent() {
    assertThrows(IllegalArgumentException.class, () -> Security.EncryptWithCertificate(source(new byte[0])));
    assertThrows(IllegalArgumentException.class, () -> Security.DecryptWithCertificate(source(new byte[0])));
  }
}
