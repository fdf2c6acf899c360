// Stand-in for the ksoap2 client (not served here): holds the request's body and the reply's value.
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
	public static final int VER11 = 110;
	public boolean dotNet;
	public SoapObject bodyOut;
	public Object bodyIn;

	/**
	 * This stub ignores the version, which ksoap2 uses to choose its envelope namespaces.
	 */
	public SoapSerializationEnvelope(int version) {}

	public void setOutputSoapObject(SoapObject soapObject) { bodyOut = soapObject; }

	public Object getResponse() { return bodyIn; }
}
