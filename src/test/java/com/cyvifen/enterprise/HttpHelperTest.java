/*
 * Checks how Enterprise requests reach gateways over HTTPS: trusting the server, presenting a
 * client certificate from a PKCS12 file or from a key store, refusing incomplete certificate
 * settings, and going through a proxy. Two GatewayStandIn servers start on free ports. One serves
 * plain TLS; the other requires a client certificate trusted by client.p12. Settings with one
 * gateway entry per case are then passed to GatewayFixture.start. Each test pings one named entry
 * and checks either result code 0 or the ResultException description.
 */
package com.cyvifen.enterprise;

import static com.cyvifen.GatewayFixture.APPLICATION_ID;
import static com.cyvifen.GatewayFixture.gateway;
import static com.cyvifen.GatewayFixture.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.GatewayFixture;

import gateway.GatewayStandIn;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpHelperTest {

	@BeforeAll
	static void startStandIns() throws Exception {
		File keys = GatewayFixture.keys();
		File server = new File(keys, "server.p12");
		// The JVM's default trust store becomes the server's own store, so the client trusts its
		// certificate. This must happen before the first TLS connection, because the default SSL
		// context reads these properties when it is created.
		System.setProperty("javax.net.ssl.trustStore", server.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Port 0 takes a free port. A null trust store gives HTTPS that does not ask for a client
		// certificate.
		int tls = GatewayStandIn.start(0, GatewayFixture.STORE, server, "changeit", null).getAddress().getPort();
		// With client.p12 as trust store the server requires a client certificate that the store
		// trusts. start opens both stores with one password, so both use changeit.
		int mutual = GatewayStandIn.start(0, GatewayFixture.STORE, server, "changeit", new File(keys, "client.p12")).getAddress().getPort();

		// Shared client-authentication settings. The nopassword entry is this file fragment
		// without CERTIFICATEPASSWORD, and the nofile entry swaps in a file name that is absent
		// from the keys folder.
		String clientAuthentication = "<CLIENTAUTHENTICATION>yes</CLIENTAUTHENTICATION><CERTIFICATEPATH>" + keys + "</CERTIFICATEPATH>";
		String file = clientAuthentication + "<CERTIFICATESOURCE>file</CERTIFICATESOURCE><CERTIFICATEFILE>client.p12</CERTIFICATEFILE>";
		// The proxied entry uses a host name under the reserved .test domain, which does not
		// resolve, so its ping can succeed only through the proxy host and port given here.
		GatewayFixture.start("<PROXY_HOST>127.0.0.1</PROXY_HOST><PROXY_PORT>8080</PROXY_PORT><PROXY_USERNAME>merchant</PROXY_USERNAME><PROXY_PASSWORD>secret</PROXY_PASSWORD>",
				gateway("tls", tls, true, "")
				+ gateway("nocertificate", mutual, true, "")
				+ gateway("file", mutual, true, file + "<CERTIFICATEPASSWORD>changeit</CERTIFICATEPASSWORD>")
				+ gateway("keystore", mutual, true, clientAuthentication + "<CERTIFICATESOURCE>keystore</CERTIFICATESOURCE><KEYSTOREFILE>client.p12</KEYSTOREFILE>"
						+ "<KEYSTOREPASSWORD>changeit</KEYSTOREPASSWORD><CERTIFICATEPASSWORD>changeit</CERTIFICATEPASSWORD>")
				+ gateway("nosource", mutual, true, "<CLIENTAUTHENTICATION>yes</CLIENTAUTHENTICATION><CERTIFICATESOURCE></CERTIFICATESOURCE>")
				+ gateway("nopassword", mutual, true, file)
				+ gateway("nofile", mutual, true, file.replace("client.p12", "missing.p12") + "<CERTIFICATEPASSWORD>changeit</CERTIFICATEPASSWORD>")
				+ gateway("smartcard", mutual, true, clientAuthentication + "<CERTIFICATESOURCE>smartcard</CERTIFICATESOURCE><CERTIFICATEPASSWORD>changeit</CERTIFICATEPASSWORD>")
				+ gateway("proxied", 80, false, "").replace("127.0.0.1", "gateway.cyvifen.test"));
	}

	/**
	 * RESULT_EXCEPTION_ON_UNSUCCESSFUL makes any failed ping throw, so a returned Enterprise with
	 * code 0 means the request went through.
	 */
	static Enterprise ping(String gateway, String certificateID) throws ResultException {
		Enterprise enterprise = new Enterprise(gateway, certificateID, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		enterprise.ping(APPLICATION_ID, "Test");
		enterprise.execute();
		return enterprise;
	}

	@Test
	void httpsWithTheStandInsCertificateTrusted() throws Exception {
		assertEquals(0, ping("tls", newId()).getResultCode());
		// The mutual server demands a certificate this entry does not present, so the ping fails;
		// only the word error in the description is checked.
		assertTrue(assertThrows(ResultException.class, () -> ping("nocertificate", newId())).getDescription().contains("error"));
	}

	@Test
	void clientCertificateFromPkcs12File() throws Exception {
		assertEquals(0, ping("file", newId()).getResultCode());
	}

	@Test
	void clientCertificateFromKeyStoreUnderTheCertificateID() throws Exception {
		assertEquals(0, ping("keystore", GatewayFixture.CLIENT_ALIAS).getResultCode());
		// The key store entry is chosen by certificate ID, so the known alias works and a fresh ID
		// fails. Text after " +>" carries the detail, and the split keeps only the fixed part.
		assertEquals("Client keystore error", assertThrows(ResultException.class, () -> ping("keystore", newId())).getDescription().split(" \\+>")[0]);
	}

	@Test
	void keyManagerRefusals() {
		String certificateID = newId();
		// One certificate ID is used throughout, so each message comes from its entry's settings.
		assertEquals("Certificate source not set", assertThrows(ResultException.class, () -> ping("nosource", certificateID)).getDescription());
		assertEquals("Certificate password not set", assertThrows(ResultException.class, () -> ping("nopassword", certificateID)).getDescription());
		assertEquals("Certificate file not found!.", assertThrows(ResultException.class, () -> ping("nofile", certificateID)).getDescription());
		assertEquals("Invalid certificate source", assertThrows(ResultException.class, () -> ping("smartcard", certificateID)).getDescription());
	}

	@Test
	void proxyFromTheSettings() throws Exception {
		assertEquals(0, ping("proxied", newId()).getResultCode());
	}
}
