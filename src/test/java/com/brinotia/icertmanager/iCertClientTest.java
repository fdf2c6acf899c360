/*
 * Runs iCertClient against a fresh CertService on a loopback port chosen for each test. The tests
 * cover server time, certificate issuance and storage, signature checks, saved-value counting and
 * deletion. CmsSigner reads the saved files back from external storage to cross-check what the
 * client wrote. certDNs collects each DN handed to the client's certificate callback, so a test
 * can assert both the return value and the callback.
 */
package com.brinotia.icertmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import certservice.CertService;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class iCertClientTest {
	private final List<String> certDNs = new ArrayList<>();
	private CertService service;
	private iCertClient client;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port, read back through port() for the URL, so tests
		// never depend on 8080 being free.
		service = new CertService(0);
		client = new iCertClient();
		client.SetServiceUrl("http://localhost:" + service.port() + "/");
		client.SetCertCb(certDNs::add);
	}

	@After
	public void stopService() {
		// Stopping releases the port and server thread before the next test creates its own
		// service.
		service.stop();
	}

	@Test
	public void serverTimeIsNow() throws Exception {
		// Uses the pattern the service formats with; five minutes of tolerance absorbs clock skew
		// and slow runs.
		long serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(client.ServerTime()).getTime();
		assertTrue(Math.abs(serverTime - System.currentTimeMillis()) < 5 * 60_000);
	}

	@Test
	public void serverTimeOnClosedPortIsCommunicationError() throws Exception {
		int closedPort;
		// Binding and then closing a socket gives a port that was just free and now has no
		// listener, so the client's connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		client.SetServiceUrl("http://localhost:" + closedPort + "/");
		// This fixed text is what ServerTime returns when the call cannot reach the service.
		assertEquals("통신오류", client.ServerTime());
	}

	@Test
	public void getCertificationSavesCertificateAndKey() throws Exception {
		String dn = client.GetCertification("user1");
		assertEquals("CN=user1", dn);
		// The DN is both returned and reported to the callback, so the list holds exactly that one
		// entry.
		assertEquals(List.of(dn), certDNs);
		X509CertificateHolder cert = CmsSigner.certificate(dn);
		assertEquals(dn, cert.getSubject().toString());
		RSAKeyParameters publicKey = (RSAKeyParameters) PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo());
		BigInteger keyModulus = ((RSAPrivateCrtKey) CmsSigner.privateKey(dn)).getModulus();
		// Equal moduli show that the saved key is the private half of the certificate's public
		// key.
		assertEquals(publicKey.getModulus(), keyModulus);
	}

	@Test
	public void getCertificationRefusedOrLeavingTheFolder() throws Exception {
		// The service rejects an empty id with a fault, and GetCertification then returns null.
		assertNull(client.GetCertification(""));
		// Creating the CN=a folder first makes the path below resolvable: from USER/CN=a the four
		// .. steps climb to USER, SignKorea, NPKI and then the storage root.
		client.GetCertification("a");
		// The service accepts the id and echoes it as the DN, but no file named outside may then
		// appear at the storage root.
		assertEquals("CN=a/../../../../outside", client.GetCertification("a/../../../../outside"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside").exists());
	}

	@Test
	public void getCertInBackgroundSavesThroughMainLooper() throws Exception {
		client.GetCert("user2");
		// GetCert's answer reaches certDNs only when the main looper is idled; 300 tries of 100 ms
		// give it up to 30 seconds.
		for (int i = 0; i < 300 && certDNs.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("CN=user2"), certDNs);
		assertTrue(new File(CmsSigner.certDir("CN=user2"), "signCert.der").isFile());
		assertTrue(new File(CmsSigner.certDir("CN=user2"), "signPri.key").isFile());
	}

	@Test
	public void verifySignDataChecksSignatureAgainstCertificate() throws Exception {
		String alice = client.GetCertification("alice");
		String bob = client.GetCertification("bob");
		assertEquals("true", client.VerifySignData(CmsSigner.sign(alice, alice, "data")));
		assertEquals("false", client.VerifySignData(CmsSigner.sign(bob, alice, "data")));
	}

	@Test
	public void verifySignReportsToCallback() throws Exception {
		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		// The listener is registered before VerifySign so the background result has somewhere to
		// go; poll returns null after 30 seconds, which fails the assertion.
		client.SetVerifyResult(results::add);
		String dn = client.GetCertification("user3");
		client.VerifySign(CmsSigner.sign(dn, dn, "data"));
		assertEquals("true", results.poll(30, TimeUnit.SECONDS));
	}

	@Test
	public void saveSignDataCountsSavedValues() {
		// Each test gets a new service, so its count of saved values starts at 1.
		assertEquals("1", client.SaveSignData("first"));
		assertEquals("2", client.SaveSignData("second"));
	}

	@Test
	public void deleteCertificationRemovesOnlyThatDnOnce() {
		client.GetCertification("user4");
		client.GetCertification("user5");
		assertTrue(client.DeleteCertification("CN=user4"));
		assertFalse(CmsSigner.certDir("CN=user4").exists());
		assertTrue(new File(CmsSigner.certDir("CN=user5"), "signCert.der").isFile());
		// The second delete finds the folder already gone and reports false, while user5's files
		// stay untouched.
		assertFalse(client.DeleteCertification("CN=user4"));
	}
}
