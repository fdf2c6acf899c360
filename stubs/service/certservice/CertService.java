// Stand-in for the certificate web service that iCertClient calls (not to be had here): a SOAP 1.1 service in
// the .NET style, namespace http://tempuri.org/, that issues certificates from a CA made at its start,
// verifies CMS signatures, keeps signed values in memory and tells its time.
// Start: CertService [port] (8080 unless given), on the loopback address.
package certservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CertService {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final X500Name CA_NAME = new X500Name("CN=Certificate service stand-in CA");
	private final KeyPair caKeys = newKeyPair();
	private final List<String> savedSigns = new ArrayList<>();
	private final HttpServer server;
	private long serial;

	public CertService(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		CertService service = new CertService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Certificate service stand-in at http://localhost:" + service.port() + "/");
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// the Body's elements in document order: the operation, then its first parameter
			NodeList elements = ((Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0)).getElementsByTagName("*");
			Node operation = elements.item(0);
			Node parameter = elements.item(1);
			String name = operation.getLocalName();
			String result = answer(name, parameter == null ? "" : parameter.getTextContent());
			body = "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + escape(result)
					+ "</" + name + "Result></" + name + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private synchronized String answer(String operation, String value) throws Exception {
		switch (operation) {
		case "GetCurrentServerTime":
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		case "GetCertificate":
			if (value.isEmpty()) throw new IllegalArgumentException("empty id");
			KeyPair keys = newKeyPair();
			X509CertificateHolder cert = issue(new X500Name("CN=" + value), keys.getPublic());
			Base64.Encoder base64 = Base64.getEncoder();
			return cert.getSubject() + "^" + base64.encodeToString(cert.getEncoded()) + "^"
					+ base64.encodeToString(keys.getPrivate().getEncoded());
		case "VerifySignData":
			return String.valueOf(verify(value));
		case "SaveSignData":
			if (value.isEmpty()) throw new IllegalArgumentException("empty sign value");
			savedSigns.add(value);
			return String.valueOf(savedSigns.size());
		default:
			throw new IllegalArgumentException("unknown operation " + operation);
		}
	}

	// true when every signer's signature verifies and its certificate was issued by this service's CA
	private boolean verify(String value) {
		try {
			CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(value));
			Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
			for (SignerInformation signer : signers) {
				Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID());
				if (certs.isEmpty()) return false;
				X509CertificateHolder cert = certs.iterator().next();
				if (!cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caKeys.getPublic()))
						|| !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) return false;
			}
			return !signers.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	private X509CertificateHolder issue(X500Name subject, PublicKey key) throws Exception {
		long now = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(++serial), new Date(now - 60_000),
				new Date(now + 365L * 86_400_000), subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
