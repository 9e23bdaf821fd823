/*
 * Tests SignDocument.sign on a one-page PDF made with iText and passed in as Base64. The result
 * must hold exactly one valid signature that covers the whole file, sits on page one and was made
 * with the first certificate of the bundled ESPA.pfx keystore. Input that is not a PDF must throw.
 */
package org.braveno.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import org.junit.jupiter.api.Test;

class SignDocumentTest {

  @Test
  void signsPageOneWithTheKeystoresKey() throws Exception {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    Document document = new Document();
    PdfWriter.getInstance(document, pdf);
    document.open();
    document.add(new Paragraph("Expenditure statement"));
    document.close();

    AcroFields fields = new PdfReader(SignDocument.sign(Base64.getEncoder().encodeToString(pdf.toByteArray()))).getAcroFields();
    List<String> names = fields.getSignatureNames();
    assertEquals(1, names.size());
    PdfPKCS7 signature = fields.verifySignature(names.get(0));
    assertTrue(signature.verify());
    // This check fails if any bytes follow the signed revision of the file.
    assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
    assertEquals(1, fields.getFieldPositions(names.get(0)).get(0).page);
    KeyStore keystore = KeyStore.getInstance("PKCS12");
    // The password comes from the braveno.keystore.password system property. If it is unset,
    // getProperty gives null and toCharArray throws.
    keystore.load(SignDocument.class.getResourceAsStream("/org/braveno/ESPA.pfx"), System.getProperty("braveno.keystore.password").toCharArray());
    // Only the keystore's first alias is compared.
    assertEquals(keystore.getCertificate(keystore.aliases().nextElement()), signature.getSigningCertificate());
  }

  @Test
  void refusesWhatIsNotAPdf() {
    assertThrows(RuntimeException.class, () -> SignDocument.sign(Base64.getEncoder().encodeToString("not a pdf".getBytes())));
  }
}
