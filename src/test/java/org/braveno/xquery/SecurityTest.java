/*
 * Tests the xquery Security callouts on XmlBase64Binary values. Encrypt followed by Decrypt must
 * give back the same bytes, and the compiled class must not contain the keystore password. Decrypt
 * must throw CMSException on bytes that are not CMS enveloped data.
 */
package org.braveno.xquery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.apache.xmlbeans.XmlBase64Binary;
import org.bouncycastle.cms.CMSException;
import org.junit.jupiter.api.Test;

class SecurityTest {

	private static XmlBase64Binary binary(String text) {
		XmlBase64Binary binary = XmlBase64Binary.Factory.newInstance();
		binary.setByteArrayValue(text.getBytes(StandardCharsets.UTF_8));
		return binary;
	}

	@Test
	void roundTrip() throws Exception {
		XmlBase64Binary contents = binary("Δελτίο δαπανών");
		// The result is cast, so Decrypt must return an XmlBase64Binary, not just any XmlObject.
		XmlBase64Binary decrypted = (XmlBase64Binary) Security.Decrypt(Security.Encrypt(contents));
		assertArrayEquals(contents.getByteArrayValue(), decrypted.getByteArrayValue());
	}

	@Test
	void theClassHoldsNoKeystorePassword() throws Exception {
		String code = new String(Security.class.getResourceAsStream("Security.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		assertFalse(code.contains(Security.password));
	}

	@Test
	void decryptRefusesWhatIsNotEnvelopedData() {
		assertThrows(CMSException.class, () -> Security.Decrypt(binary("not enveloped data")));
	}
}
