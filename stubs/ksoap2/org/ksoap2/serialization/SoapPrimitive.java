// Stand-in for the ksoap2 client (not served here): a simple value in a SOAP reply.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	public SoapPrimitive(String value) { this.value = value; }

	@Override
	public String toString() { return value; }
}
