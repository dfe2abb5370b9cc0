/*
 * Checks that Client makes a loggable copy of a V_XML document with card fields replaced by dots,
 * leaving the parsed original unchanged.
 */
package com.cyvifen.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ClientTest {

	static String tag(Document doc, String name) {
		return doc.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	void loggableDocumentMasksCardFields() throws Exception {
		String xml = "<V_XML><Transaction><CCNumber> 4242424242424242 </CCNumber><PAN>12345678</PAN>"
				+ "<Track2>;4242424242424242=25051010000000000000?</Track2><CardSecurityCode>123</CardSecurityCode>"
				+ "<PINBlock>0A1B2C</PINBlock><CardAddress>1 Main Rd</CardAddress><CardZIPCode>2196</CardZIPCode>"
				+ "<Amount>100</Amount></Transaction></V_XML>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));

		Document masked = Client.getLoggableVXMLDocument(doc);

		// The padded number is trimmed, its first and last four digits are kept, and the eight
		// between become dots.
		assertEquals("4242........4242", tag(masked, "CCNumber"));
		assertEquals("12345678", tag(masked, "PAN"), "too short to mask");
		// The PAN part is masked like CCNumber; after '=' the first seven characters stay and the
		// rest up to '?' become dots.
		assertEquals(";4242........4242=2505101.............?", tag(masked, "Track2"));
		assertEquals("...", tag(masked, "CardSecurityCode"));
		assertEquals("......", tag(masked, "PINBlock"));
		assertEquals(".........", tag(masked, "CardAddress"));
		assertEquals("....", tag(masked, "CardZIPCode"));
		assertEquals("100", tag(masked, "Amount"));
		// Masking works on a copy, so the original keeps even its surrounding spaces.
		assertEquals(" 4242424242424242 ", tag(doc, "CCNumber"), "the original stays whole");
	}

	@Test
	void track2OfHexDigitsIsMaskedWhole() {
		// With no ';' or '=' in the value every character becomes a dot.
		assertEquals("................", Client.dotout("4242424242424242", "Track2"));
	}
}
