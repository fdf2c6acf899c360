// Stand-in for the ksoap2 client (not served here): posts a SOAP 1.1 envelope over HTTP and reads the reply.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private final String url;
	/**
	 * This stub never reads debug; in ksoap2, setting it makes call keep the request and response
	 * text in requestDump and responseDump.
	 */
	public boolean debug;

	public HttpTransportSE(String url) { this.url = url; }

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
		SoapObject body = envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
				.append(SOAP_NS).append("\"><soap:Body><").append(body.name).append(" xmlns=\"").append(body.namespace).append("\">");
		for (PropertyInfo p : body.properties) {
			xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value))).append("</").append(p.name).append('>');
		}
		String request = xml.append("</").append(body.name).append("></soap:Body></soap:Envelope>").toString();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) throw new IOException("HTTP " + status);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document reply;
		try (in) {
			reply = factory.newDocumentBuilder().parse(in);
		}
		Node fault = reply.getElementsByTagNameNS(SOAP_NS, "Fault").item(0);
		if (fault != null || status >= 400) {
			throw new IOException("SOAP call failed, HTTP " + status + (fault == null ? "" : ": " + fault.getTextContent()));
		}
		// the Body's elements in document order: the response element, then its result
		Node result = ((Element) reply.getElementsByTagNameNS(SOAP_NS, "Body").item(0)).getElementsByTagName("*").item(1);
		// Here the result always becomes a SoapPrimitive of its text, or null, whereas ksoap2
		// parses a structured result into a SoapObject.
		envelope.bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
