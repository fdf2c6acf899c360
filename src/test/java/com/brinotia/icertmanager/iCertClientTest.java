package com.brinotia.icertmanager;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class iCertClientTest {

	@Test
	public void serverTimeOnClosedPortIsCommunicationError() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		iCertClient client = new iCertClient();
		client.SetServiceUrl("http://localhost:" + closedPort + "/");
		assertEquals("통신오류", client.ServerTime());
	}
}
