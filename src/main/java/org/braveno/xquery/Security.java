package org.braveno.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.xmlbeans.XmlBase64Binary;
import org.apache.xmlbeans.XmlObject;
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

public class Security {

	static final ClassLoader loader = Security.class.getClassLoader();
	static final String keystorePath = "org/braveno/ESPA.pfx";
	static final String password = System.getProperty("braveno.keystore.password");
	/**
	 * Filled once during class initialisation under the keys "PublicKey", "PrivateKey" and
	 * "X509Certificate".
	 */
	static final HashMap<String, Object> keyPair = new HashMap<String, Object>();

	static {
		// Registers the provider that Encrypt and Decrypt look up by the name "BC". Registration
		// has to happen before any CMS operation.
		BouncyCastleProvider provider = new BouncyCastleProvider();
		java.security.Security.addProvider(provider);
		
		PublicKey publicKey;
		PrivateKey privateKey;
		X509Certificate x509Certificate;
		KeyStore keystore;

		try {
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Uses the JVM default keystore type, so the .pfx resource must be loadable as that
			// type. The same password opens the store and each key entry.
			try (InputStream in = loader.getResourceAsStream(keystorePath)) {
				keystore.load(in, password.toCharArray());
			}

			Enumeration<String> keyStoreAliasEnum = keystore.aliases();
			// Every alias overwrites the same three map entries, so with several entries only the
			// last alias's keys remain.
			while (keyStoreAliasEnum.hasMoreElements()) {
				String alias = keyStoreAliasEnum.nextElement();
				
				privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
				x509Certificate = (X509Certificate) keystore.getCertificate(alias);
				// An alias with no certificate makes this line throw, which fails class
				// initialisation.
				publicKey = x509Certificate.getPublicKey();
				keyPair.put("PublicKey", publicKey);
				keyPair.put("PrivateKey", privateKey);
				keyPair.put("X509Certificate", x509Certificate);
			}			
		} catch (Exception ex) {
			// Any failure here aborts class initialisation. The first use then throws
			// ExceptionInInitializerError, and every later use throws NoClassDefFoundError.
			throw new RuntimeException(ex);
		}
	}

	public static XmlObject Encrypt(XmlObject contents) throws IOException, CertificateEncodingException, CMSException {
        // The argument must be an XmlBase64Binary. Any other XmlObject fails this cast before the
        // null check runs.
        byte[] data = ((XmlBase64Binary)contents).getByteArrayValue();
        XmlBase64Binary xmlObj = XmlBase64Binary.Factory.newInstance();

		if (data == null || keyPair.get("X509Certificate") == null)
			throw new IllegalArgumentException("No contents to encrypt");
		
		// an object that will generate the stuff required for our output, we'll use the default setup which is to just use a
        // default key generator for the specified algorithm - in this case AES256
        CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();

        // The loaded certificate is the only recipient. A fresh AES-256 content key is wrapped
        // with its public key, so only the matching private key can open the result.
        JceKeyTransRecipientInfoGenerator jceKey = new JceKeyTransRecipientInfoGenerator((X509Certificate)keyPair.get("X509Certificate")).setProvider("BC");

        // add the recipient we generated above
        cmsEnvelopedDataGenerator.addRecipientInfoGenerator(jceKey);

        // create the encryptor for an enveloped CMS file with CMS algorithm AES256 using the BouncyCastle provider.
        CMSTypedData msg = new CMSProcessableByteArray(data);
        
        OutputEncryptor encryptor =
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
                		.setProvider("BC").build();

        // generate the enveloped data object.
        CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(msg, encryptor);
		// The ASN.1-encoded EnvelopedData is wrapped as base64Binary, which is the form Decrypt
		// takes as input.
		xmlObj.setByteArrayValue(cmsEnvelopedData.getEncoded());
        return xmlObj;
	}	
	
	
	public static XmlObject Decrypt(XmlObject contents) throws CMSException{
        byte[] encryptedData = ((XmlBase64Binary)contents).getByteArrayValue();
		
		if (encryptedData == null || keyPair.get("PrivateKey") == null)
			throw new IllegalArgumentException("No contents to decrypt");
		
		
        // create the enveloped data object from the read in bytes.
        CMSEnvelopedData envelopedData = new CMSEnvelopedData(encryptedData);

        // get the recipients from the enveloped data object
        Collection<RecipientInformation> recipients = envelopedData.getRecipientInfos().getRecipients();

        // get the first recipient out of the collection.
        KeyTransRecipientInformation recipientInfo = (KeyTransRecipientInformation) recipients.iterator().next();

        // create a recipient object for the specified recipient with the private key.
        JceKeyTransEnvelopedRecipient recipient = new JceKeyTransEnvelopedRecipient((PrivateKey)keyPair.get("PrivateKey"));
        
        // get the contents of the enveloped data file using the recipient.
        XmlBase64Binary xmlObj = XmlBase64Binary.Factory.newInstance();
        xmlObj.setByteArrayValue(recipientInfo.getContent(recipient));
        return xmlObj;
	}
}
