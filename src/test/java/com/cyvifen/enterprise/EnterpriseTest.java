package com.cyvifen.enterprise;

import static com.cyvifen.GatewayFixture.APPLICATION_ID;
import static com.cyvifen.GatewayFixture.CERTIFICATE_ID;
import static com.cyvifen.GatewayFixture.PAN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.GatewayFixture;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnterpriseTest {

	static String closedGateway;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 borrows a free port; the socket is closed at once, so nothing listens at the port
		// the "closed" gateway names.
		ServerSocket socket = new ServerSocket(0);
		closedGateway = GatewayFixture.gateway("closed", socket.getLocalPort(), false, "");
		socket.close();
		GatewayFixture.start("", closedGateway);
	}

	static Enterprise enterprise(ResultExceptionAction action) throws ResultException {
		return new Enterprise("standin", CERTIFICATE_ID, action);
	}

	static Enterprise debit(String reference) throws ResultException {
		// Builds a 1500 ZAR debit with the fixture PAN and closes its element, leaving execute to
		// the caller so a test can inspect the request first.
		Enterprise enterprise = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		enterprise.debit(APPLICATION_ID, "Test", reference);
		enterprise.setTag("Amount", "1500");
		enterprise.setTag("CCNumber", PAN);
		enterprise.setTag("Currency", "ZAR");
		enterprise.closeElement();
		return enterprise;
	}

	@Test
	void transactionsAreReadBack() throws Exception {
		Enterprise enterprise = debit("Order 1001");
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertEquals(0, enterprise.getResultCode());
		assertEquals("Debit", enterprise.getAttribute("Command"));
		assertEquals("Test", enterprise.getAttribute("Mode"));
		assertEquals("Order 1001", enterprise.getAttribute("MerchantReference"));
		assertEquals("ZAR", enterprise.getAttribute("Currency"));
		assertEquals("1500", enterprise.getTag("Amount"));
		assertTrue(enterprise.getTag("AuthorisationCode").matches("\\d{6}"));
		assertTrue(enterprise.getTag("RequestID").startsWith("{"));

		// reset clears the previous request and answer, so one object sends the credit,
		// authorisation and reversal in turn.
		enterprise.reset();
		enterprise.credit(APPLICATION_ID, "Test", "Refund 1001");
		enterprise.closeElement();
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertEquals("Credit", enterprise.getAttribute("Command"));
		enterprise.reset();
		enterprise.authorisation(APPLICATION_ID, "Test", "Hold 1002");
		enterprise.closeElement();
		enterprise.execute();
		// The authorisation's TransactionIndex is passed to the reversal and expected back
		// unchanged.
		String index = enterprise.getTag("TransactionIndex");
		enterprise.reset();
		enterprise.authorisationReversal(APPLICATION_ID, "Test", "Hold 1002");
		enterprise.setTag("TransactionIndex", index);
		enterprise.closeElement();
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertEquals("AuthorisationReversal", enterprise.getAttribute("Command"));
		assertEquals(index, enterprise.getTag("TransactionIndex"));
	}

	@Test
	void currencyAttributeUnderVxml2IsDroppedOrRefused() throws Exception {
		Enterprise enterprise = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		enterprise.debit(APPLICATION_ID, "Test", "Order 1003");
		// Under the sample's V_XML 2.0, Currency as an attribute is accepted as ZAR or empty but
		// left out of the request, while USD is refused.
		enterprise.setAttribute("Currency", "ZAR");
		enterprise.setAttribute("Currency", "");
		assertThrows(ResultException.class, () -> enterprise.setAttribute("Currency", "USD"));
		assertFalse(enterprise.getLoggableRequest().contains("Currency"));
	}

	@Test
	void unsuccessfulAnswerThrowsOnlyWhenAsked() throws Exception {
		Enterprise enterprise = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		enterprise.debit("", "Test", "Order 1004");
		enterprise.closeElement();
		assertEquals(ResultStatus.UNSUCCESSFUL, enterprise.execute());
		assertEquals(3, enterprise.getResultCode());
		assertEquals("ApplicationID missing", enterprise.getResultDescription());

		// The action is changed before reset, and the test expects it to survive the reset.
		enterprise.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		enterprise.reset();
		enterprise.debit("", "Test", "Order 1004");
		enterprise.closeElement();
		ResultException refused = assertThrows(ResultException.class, enterprise::execute);
		assertEquals(3, refused.getCode());
		assertEquals("cyviFen.GatewayStandIn", refused.getSource());

		// A malformed ApplicationID is refused by debit itself, before anything is sent.
		assertThrows(ResultException.class, () -> enterprise.debit("not-a-guid", "Test", "Order 1005"));
	}

	@Test
	void unreachableOrUnknownGateway() throws Exception {
		// THROWING_OFF turns the refused connection into UNSUCCESSFUL with code 2, but the unknown
		// gateway name below still throws, its description naming the gateway.
		Enterprise enterprise = new Enterprise("closed", CERTIFICATE_ID, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
		enterprise.ping(APPLICATION_ID, "Test");
		assertEquals(ResultStatus.UNSUCCESSFUL, enterprise.execute());
		assertEquals(2, enterprise.getResultCode());

		Enterprise unknown = new Enterprise("nowhere", CERTIFICATE_ID, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
		unknown.ping(APPLICATION_ID, "Test");
		assertTrue(assertThrows(ResultException.class, unknown::execute).getDescription().contains("nowhere"));
	}

	@Test
	void enquiryPingAndSecurityRequests() throws Exception {
		Enterprise enterprise = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		enterprise.enquiryPAN(APPLICATION_ID, "Test");
		enterprise.setTag("PAN", PAN);
		enterprise.closeElement();
		enterprise.execute();
		assertEquals("PAN", enterprise.getAttribute("Command"));
		enterprise.reset();
		enterprise.ping(APPLICATION_ID, "Live");
		enterprise.execute();
		assertEquals("Ping", enterprise.getAttribute("Command"));

		// Without a certificate ID ping throws, yet the Security GetTrack2SessionKey request with
		// no ApplicationID is answered.
		Enterprise noCertificate = new Enterprise();
		noCertificate.setGateway("standin");
		assertThrows(ResultException.class, () -> noCertificate.ping(APPLICATION_ID, "Test"));
		noCertificate.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		noCertificate.prepare("Security", "GetTrack2SessionKey", null, "Test");
		noCertificate.closeElement();
		noCertificate.execute();
		assertTrue(noCertificate.getTag("Track2SessionKey").matches("[0-9A-F]{32}"));

		String config = new String(Files.readAllBytes(GatewayFixture.CONFIG.toPath()));
		// The version is edited in place and the stamp moved 2000 ms ahead so the change is read;
		// a 1.0 request then carries EnquiryPAN as Category Enquiry and Type PAN.
		Files.write(GatewayFixture.CONFIG.toPath(), config.replace("<VERSION>2.0</VERSION>", "<VERSION>1.0</VERSION>").getBytes());
		GatewayFixture.CONFIG.setLastModified(GatewayFixture.CONFIG.lastModified() + 2000);
		Enterprise vxml1 = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		vxml1.prepare("Transaction", "EnquiryPAN", APPLICATION_ID, "Test");
		assertTrue(vxml1.getLoggableRequest().contains("<Transaction ApplicationID=\"" + APPLICATION_ID + "\" Category=\"Enquiry\" Mode=\"Test\" Type=\"PAN\""));
		// Puts back version 2.0 and the closed gateway for the tests that follow.
		GatewayFixture.writeConfig("", closedGateway);
	}

	@Test
	void asynchronousRequestTellsItsListener() throws Exception {
		Enterprise enterprise = enterprise(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		// The latch records that the listener ran; the test waits up to 10 seconds for it after
		// fetch has returned.
		CountDownLatch completed = new CountDownLatch(1);
		enterprise.addEnterpriseEventHandler(e -> completed.countDown());
		enterprise.ping(APPLICATION_ID, "Test");
		enterprise.executeAsync();

		// fetch gives the status of the async request and mustWait is false afterwards; a second
		// fetch is expected to throw.
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.fetch());
		assertFalse(enterprise.mustWait());
		assertTrue(completed.await(10, TimeUnit.SECONDS));
		assertThrows(ResultException.class, enterprise::fetch);
	}

	@Test
	void setXmlOnlyWhenAllowed() throws Exception {
		String xml = "<V_XML Version='2.0' CertificateID='" + CERTIFICATE_ID + "' Direction='Request'>"
				+ "<System ApplicationID='" + APPLICATION_ID + "' Mode='Test' Command='Ping'><Note>Caf\u00e9</Note></System></V_XML>";
		Enterprise enterprise = new Enterprise();
		enterprise.setGateway("standin");
		// setXml is refused until the config's DEFAULTS hold ALLOWSETXML true.
		assertThrows(ResultException.class, () -> enterprise.setXml(xml));

		GatewayFixture.writeConfig("<ALLOWSETXML>true</ALLOWSETXML>", closedGateway);
		enterprise.setXml(xml);
		// Once the whole XML is set no tag can be added; the é in Note must come back intact,
		// which checks the text encoding both ways.
		assertThrows(ResultException.class, () -> enterprise.setTag("Amount", "1"));
		assertEquals(ResultStatus.SUCCESSFUL, enterprise.execute());
		assertEquals("Ping", enterprise.getAttribute("Command"));
		assertEquals("Caf\u00e9", enterprise.getTag("Note"));
		GatewayFixture.writeConfig("", closedGateway);
	}

	@Test
	void loggableRequestAndResponse() throws Exception {
		Enterprise enterprise = debit("Order 1006");
		String request = enterprise.getLoggableRequest();
		// The request is masked as soon as it is built, before execute.
		assertTrue(request.contains("4242........4242"));
		assertFalse(request.contains(PAN));
		assertTrue(request.contains("<MerchantReference>Order 1006</MerchantReference>"));
		enterprise.execute();
		assertTrue(enterprise.getLoggableResponse().contains(enterprise.getAttribute("RequestID")));
	}

	@Test
	void track2SessionKeyIsKeptForTheDay() throws Exception {
		Enterprise enterprise = new Enterprise();
		enterprise.setGateway("standin");
		// The key is 32 hex digits, a colon and 16 more; it is written into the config and the
		// same key is returned again for Test, while Live gets another.
		String key = enterprise.getTrack2SessionKey("Test");
		assertTrue(key.matches("[0-9A-F]{32}:[0-9A-F]{16}"));
		assertTrue(new String(Files.readAllBytes(GatewayFixture.CONFIG.toPath())).contains(key));
		assertEquals(key, enterprise.getTrack2SessionKey("Test"));
		assertFalse(key.equals(enterprise.getTrack2SessionKey("Live")));
	}

	@Test
	void debugFileAndSocketHoldTheMaskedRequest() throws Exception {
		ServerSocket listener = new ServerSocket(0);
		// DEBUG settings log to debug.txt under the client home and to the listener's port;
		// debugLogger is set to null around the request so the logger is not carried over from or
		// into other tests.
		GatewayFixture.writeConfig("<DEBUG><STATUS>on</STATUS><FILE>debug.txt</FILE><ADDRESS>127.0.0.1</ADDRESS><PORT>" + listener.getLocalPort() + "</PORT></DEBUG>", closedGateway);
		Client.debugLogger = null;
		String reference = "Order " + System.nanoTime();
		debit(reference).execute();
		GatewayFixture.writeConfig("", closedGateway);
		Client.debugLogger = null;

		// accept is called only after execute; the logger's connection waits in the listen backlog
		// until then, and its first line must have LogFormatter's time, level and ">>" shape.
		Socket socket = listener.accept();
		String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ INFO >> .*"), line);
		socket.close();
		listener.close();

		String log = new String(Files.readAllBytes(new File(GatewayFixture.HOME, "logs/debug0.txt").toPath()));
		// The text from the last ">>" to the last "<<" is this run's request; it and the response
		// after it must hold the reference but only the masked PAN.
		String request = log.substring(log.lastIndexOf(">> "), log.lastIndexOf("<< "));
		assertTrue(request.contains(reference));
		assertTrue(request.contains("4242........4242"));
		assertFalse(request.contains(PAN));
		assertTrue(log.substring(log.lastIndexOf("<< ")).contains(reference));
		assertFalse(log.substring(log.lastIndexOf("<< ")).contains(PAN));
		assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ INFO >> .*"));
	}
}
