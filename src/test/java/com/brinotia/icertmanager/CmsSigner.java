/*
 * Reads back the certificate and PKCS#8 RSA key stored per DN under NPKI/SignKorea/USER on
 * external storage, and builds a CMS SignedData from them. sign resolves both files through
 * certDir, so a DN with no saved files fails with an IOException from Files.readAllBytes.
 */
package com.brinotia.icertmanager;

import android.os.Environment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

/** Reads the certificate and key that iCertClient saved, and signs data with them as a caller does. */
final class CmsSigner {

	static File certDir(String dn) {
		return new File(Environment.getExternalStorageDirectory(), "NPKI/SignKorea/USER/" + dn);
	}

	static X509CertificateHolder certificate(String dn) throws Exception {
		return new X509CertificateHolder(Files.readAllBytes(new File(certDir(dn), "signCert.der").toPath()));
	}

	static PrivateKey privateKey(String dn) throws Exception {
		byte[] pkcs8 = Files.readAllBytes(new File(certDir(dn), "signPri.key").toPath());
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	/** A base64 CMS SignedData of data, signed with keyDn's key and carrying certDn's certificate. */
	static String sign(String keyDn, String certDn, String data) throws Exception {
		X509CertificateHolder cert = certificate(certDn);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// SHA256withRSA needs an RSA key. The certificate only names the signer, so keyDn and
		// certDn may differ, and then the signature does not match the certificate.
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", privateKey(keyDn), cert));
		generator.addCertificate(cert);
		CMSProcessableByteArray content = new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8));
		// Passing true encapsulates the content, so the result carries data itself and can be
		// verified without a separate copy.
		return Base64.getEncoder().encodeToString(generator.generate(content, true).getEncoded());
	}
}
