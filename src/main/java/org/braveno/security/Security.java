/*
 * Provides two ways to encrypt and decrypt data sources: AES-CBC with a key and IV held in static
 * fields, and CMS enveloped data addressed to the certificate in a classpath keystore. Class
 * initialization registers the Bouncy Castle provider under the name BC, which every cipher call
 * here requests. It also loads the keystore's private key, public key and certificate into
 * keyPair. Each method drains its input into memory, transforms the whole array at once and wraps
 * the result in a new OSBDataSource. Output of each Encrypt method round-trips through the
 * matching Decrypt method.
 */
package org.braveno.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import javax.activation.DataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xmlbeans.XmlException;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.braveno.OSBDataSource;

public class Security {

  /**
   * The property must be set before the class loads; its UTF-8 bytes form the AES key, so it must
   * be 16, 24 or 32 bytes long, with 32 giving the 256-bit key named in the method comments.
   */
  static final byte[] _PASSWORD = System.getProperty("braveno.aes.key").getBytes(StandardCharsets.UTF_8);
  /**
   * Encryption and decryption use these same 16 bytes, which is AES's block size, so their outputs
   * round-trip.
   */
  static final byte[] _IV = "CHANGE-ME-IV-016".getBytes(StandardCharsets.UTF_8);

  /**
   * These fields come before the static block because static initializers run in text order;
   * declared after it, they would still be null there.
   */
  static final ClassLoader loader = Security.class.getClassLoader();
  static final String keystorePath = "org/braveno/ESPA.pfx";
  static final String password = System.getProperty("braveno.keystore.password");
  /**
   * Filled once by the static block and only read afterwards, under the keys PublicKey, PrivateKey
   * and X509Certificate.
   */
  static final HashMap<String, Object> keyPair = new HashMap<>();

  static {
    //     Load Public and Private key (and Certificate) from a certificate keystore.
    KeyStore keystore;
    PrivateKey privateKey;
    PublicKey publicKey;
    X509Certificate x509Certificate;
    BouncyCastleProvider provider = new BouncyCastleProvider();
    // Registering here makes the provider name BC resolvable for the cipher and CMS calls below.
    java.security.Security.addProvider(provider);
    try {
      keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = loader.getResourceAsStream(keystorePath)) {
        keystore.load(in, password.toCharArray());
      }
      Enumeration<String> keyStoreAliasEnum = keystore.aliases();
      // Every alias overwrites the same three entries, so with several aliases the last one
      // enumerated wins; the private key and certificate always come from the same alias.
      while (keyStoreAliasEnum.hasMoreElements()) {
        String alias = keyStoreAliasEnum.nextElement();
        privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
        x509Certificate = (X509Certificate) keystore.getCertificate(alias);
        publicKey = x509Certificate.getPublicKey();
        keyPair.put("PublicKey", publicKey);
        keyPair.put("PrivateKey", privateKey);
        keyPair.put("X509Certificate", x509Certificate);
      }
    } catch (Exception ex) {
      // Thrown from a static block, this surfaces as ExceptionInInitializerError and leaves the
      // class unusable.
      throw new RuntimeException(ex);
    }
  }
  static final int blockSize = 32;


  /**
   * Extract byte[] of DataSource Object.
   *
   * @param source ... is a DataSource type of contents
   * @return is the byte[] of the source.
   * @throws IOException
   */
  private static byte[] getBytes(DataSource source) throws IOException {
    InputStream inputStream = source.getInputStream();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[16384];

    // read returns -1 only at end of stream; an empty source yields an empty array.
    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    buffer.close();
    return buffer.toByteArray();
  }


  /**
   * Encrypt inline contents using a predefined 256bit Key and a 128bit Initialization Vector.
   *
   * @param binaryContent ... The binary datasource to be encrypted
   * @return The datasource of the encrypted bytes.
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws XmlException
   * @throws IOException
   * @throws NoSuchProviderException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   */
  public static DataSource EncryptWithKey(final DataSource binaryContent)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
             InvalidAlgorithmParameterException, InvalidKeyException,
             IllegalBlockSizeException, BadPaddingException, XmlException, IOException {

    // Reads the stream the same way getBytes does, in 16 KB chunks, before encrypting the whole
    // array in one doFinal.
    InputStream inputStream = binaryContent.getInputStream();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[16384];
    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    // PKCS5 padding always adds 1 to 16 bytes: 20 input bytes encrypt to 32, 32 bytes to 48, and
    // empty input to 16.
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    SecretKeySpec key = new SecretKeySpec(_PASSWORD, "AES");
    IvParameterSpec param = new IvParameterSpec(_IV);
    cipher.init(Cipher.ENCRYPT_MODE, key, param);

    byte[] encrypted = cipher.doFinal(buffer.toByteArray());

    return new OSBDataSource(new ByteArrayInputStream(encrypted));
  }


  /**
   * Decrypt inline contents using a predefined 256bit Key and a 128bit Initialization Vector.
   *
   * @param binaryContent is the encrypted binary datasource
   * @return The datasource of the decrypted bytes.
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws XmlException
   * @throws IOException
   * @throws NoSuchProviderException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidKeyException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   */
  public static DataSource DecryptWithKey(final DataSource binaryContent)
      throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException,
             InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException,
             BadPaddingException, XmlException, IOException {

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
    SecretKeySpec key = new SecretKeySpec(_PASSWORD, "AES");
    IvParameterSpec param = new IvParameterSpec(_IV);
    cipher.init(Cipher.DECRYPT_MODE, key, param);

    // Input whose length is not a multiple of 16 raises IllegalBlockSizeException; a different key
    // or altered bytes usually show up as BadPaddingException.
    byte[] decrypted = cipher.doFinal(getBytes(binaryContent));
    return new OSBDataSource(new ByteArrayInputStream(decrypted));
  }


  /**
   * Encrypt contents with public key provided by certificate x509 in internal keystore.
   *
   * @param contents is the content to be encrypted as datasource.
   * @return is the encoded CMSEnvelopedData encrypted data.
   * @throws IOException
   * @throws CertificateEncodingException
   * @throws CMSException
   * @throws IllegalArgumentException      when there are no contents or no certificate
   */
  public static DataSource EncryptWithCertificate(DataSource contents)
      throws IOException, CertificateEncodingException, CMSException {

    byte[] data = getBytes(contents);
    // Empty input and a missing certificate both lead to the same IllegalArgumentException.
    if (data.length > 0 && keyPair.get("X509Certificate") != null) {
      CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();

      JceKeyTransRecipientInfoGenerator jceKey = new JceKeyTransRecipientInfoGenerator((X509Certificate) keyPair.get("X509Certificate")).setProvider("BC");

      cmsEnvelopedDataGenerator.addRecipientInfoGenerator(jceKey);

      CMSTypedData msg = new CMSProcessableByteArray(data);
      // A new AES-256 content key encrypts the data and is itself wrapped with the certificate's
      // public key for the single recipient; getEncoded gives the DER bytes.
      OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
          .setProvider("BC").build();
      CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(msg, encryptor);
      return new OSBDataSource(new ByteArrayInputStream(cmsEnvelopedData.getEncoded()));
    }
    else {
      throw new IllegalArgumentException("No contents to encrypt");
    }
  }


  /**
   * Decrypt contents with private key provided by certificate x509 in internal keystore.
   *
   * @param contents is the content to be decrypted as datasource.
   * @return is the cleared data.
   * @throws CMSException
   * @throws IOException
   * @throws IllegalArgumentException      when there are no contents or no private key
   */
  public static DataSource DecryptWithCertificate(DataSource contents)
      throws CMSException, IOException {

    byte[] encryptedData = getBytes(contents);
    if (encryptedData.length != 0 && keyPair.get("PrivateKey") != null) {
      CMSEnvelopedData envelopedData = new CMSEnvelopedData(encryptedData);

      Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();
      // Only the first recipient is tried, and it must be a key-transport one or the cast fails;
      // output of EncryptWithCertificate has exactly that one recipient.
      KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();

      // The private key comes from the same alias as the certificate used for encryption, so it
      // unwraps the content key that getContent then uses.
      JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient((PrivateKey) keyPair.get("PrivateKey"));
      return new OSBDataSource(new ByteArrayInputStream(recipientInfo.getContent(recipient)));
    }
    else {
      throw new IllegalArgumentException("No contents to decrypt");
    }
  }
}
