package com.brinotia.icertmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A caller's part, run on Robolectric against the service at -Dservice.url (see the README); not a test. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * This runs as a test only so that Robolectric supplies the Android classes. It asserts
	 * nothing.
	 */
	@Test
	public void run() throws Exception {
		iCertClient client = new iCertClient();
		client.SetServiceUrl(System.getProperty("service.url", "http://localhost:8080/"));
		client.SetCertCb(dn -> System.out.println("onCertDN: " + dn));
		client.SetVerifyResult(result -> System.out.println("VerifyResult: " + result));

		System.out.println("ServerTime: " + client.ServerTime());
		String dn = client.GetCertification("user1");
		System.out.println("GetCertification: " + dn);
		client.GetCert("user2");
		// The same DN gives both key and certificate, so the service should report this signature
		// valid.
		String sign = CmsSigner.sign(dn, dn, "hello");
		System.out.println("VerifySignData: " + client.VerifySignData(sign));
		client.VerifySign(sign);
		System.out.println("SaveSignData: " + client.SaveSignData(sign));
		Thread.sleep(3000); // the background fetch and verification answer meanwhile
		shadowOf(Looper.getMainLooper()).idle(); // hands GetCert's answer to onCertDN
		// This runs last because the signing above reads the files it deletes.
		System.out.println("DeleteCertification: " + client.DeleteCertification(dn));
	}
}
