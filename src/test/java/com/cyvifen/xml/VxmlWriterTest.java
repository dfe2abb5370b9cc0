/*
 * Checks the order VxmlWriter enforces: execute before prepare throws, a second prepare throws,
 * and once setXML has supplied a whole document, neither setTag nor prepare is accepted. The
 * request also shows the certificate ID lower-case without braces.
 */
package com.cyvifen.xml;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.util.Guid;

import org.junit.jupiter.api.Test;

class VxmlWriterTest {

	static final Guid CERTIFICATE = Guid.fromString("{5A3C1E2B-0F4D-4B6A-9C8E-7D1F2A3B4C5D}");

	@Test
	void secondPrepareAndExecuteBeforePrepareAreRefused() throws Exception {
		VxmlWriter writer = new VxmlWriter(CERTIFICATE);
		// Nothing has been prepared yet, so execute throws before it uses its argument.
		assertThrows(ResultException.class, () -> writer.execute(null));

		writer.prepare("Transaction", "Debit", new Guid(), "Test");
		assertThrows(ResultException.class, () -> writer.prepare("Transaction", "Credit", new Guid(), "Test"));
		assertTrue(writer.getLoggableRequest().contains("CertificateID=\"5a3c1e2b-0f4d-4b6a-9c8e-7d1f2a3b4c5d\""));
	}

	@Test
	void noEditsAfterSetXml() throws Exception {
		VxmlWriter writer = new VxmlWriter(CERTIFICATE);
		writer.setXML(VxmlWriter.getVXMLDoc("<V_XML><System Command='Ping'/></V_XML>"));

		assertThrows(ResultException.class, () -> writer.setTag("Amount", "100"));
		assertThrows(ResultException.class, () -> writer.prepare("System", "Ping", new Guid(), "Test"));
		// getVXMLDoc refuses a document whose root is not V_XML.
		assertThrows(ResultException.class, () -> VxmlWriter.getVXMLDoc("<XML/>"));
	}
}
