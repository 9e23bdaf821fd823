/*
 * Signs a Base64-encoded PDF with the first key entry of a classpath keystore and returns the
 * signed bytes. sign loads the key and chain first. It then stamps a visible signature image near
 * the top-left of page 1 and produces a detached CMS signature with SHA-256. Any failure in either
 * stage surfaces as an unchecked RuntimeException.
 */
package org.braveno.reports;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignDocument {


  public static byte[] sign(String payload) {
    final ClassLoader loader = SignDocument.class.getClassLoader();
    final String keystorePath = "org/braveno/ESPA.pfx";
    // This system property must be set; it unlocks both the keystore and its key entry.
    final String password = System.getProperty("braveno.keystore.password");
    BouncyCastleProvider provider = new BouncyCastleProvider();
    Security.addProvider(provider);
    KeyStore keystore;
    PrivateKey pk;
    Certificate[] chain;
    try {
      keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = loader.getResourceAsStream(keystorePath)) {
        keystore.load(in, password.toCharArray());
      }
      String alias = keystore.aliases().nextElement();
      pk = (PrivateKey) keystore.getKey(alias, password.toCharArray());
      chain = keystore.getCertificateChain(alias);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    try {
      PdfReader reader = new PdfReader(Base64.getDecoder().decode(payload));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The '\0' version argument keeps the source PDF's version for the signed revision.
      PdfStamper stamper = PdfStamper.createSignature(reader, baos, '\0');
      PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
      appearance.setReason("NSRF Greece singed");
      appearance.setLocation("MIS OFFICE");
      Rectangle size = reader.getPageSize(1);
      Image img = Image.getInstance(loader.getResource("org/braveno/certificate.jpg"));
      img.setAlignment(Image.ALIGN_CENTER);
      appearance.setImage(img);
      appearance.setLayer2Text("");
      // Each edge is set from the edge already moved: on an A4 page (595 x 842) top becomes 837,
      // bottom 799.5, left 142 and right 192.7.
      size.setTop(size.getTop() - 5f);
      size.setBottom(size.getTop() - 37.5f);
      size.setLeft(size.getLeft() + 142f);
      size.setRight(size.getLeft() + 50.7f);
      appearance.setVisibleSignature(size, 1, "Signature field");
      ExternalDigest digest = new BouncyCastleDigest();
      ExternalSignature signature = new PrivateKeySignature(pk, "SHA-256", provider.getName());
      // No CRL, OCSP or timestamp clients are passed, and a size of 0 lets iText estimate the
      // signature space; this call finishes writing the signed file into baos.
      MakeSignature.signDetached(appearance, digest, signature, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
      baos.flush();
      byte[] out = baos.toByteArray();
      stamper.close();
      reader.close();
      baos.close();
      return out;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
