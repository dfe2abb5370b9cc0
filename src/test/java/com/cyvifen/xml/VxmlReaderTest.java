/*
 * Checks how VxmlReader turns a Result element into a code, a status and, depending on the
 * ResultExceptionAction, a thrown ResultException. It also checks that received text is read as
 * UTF-8 and that a document with a DTD is refused.
 */
package com.cyvifen.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VxmlReaderTest {

	/**
	 * Wraps the given Result in V_XML and Transaction elements and parses it at once, so a
	 * throwing action fails inside this call.
	 */
	static VxmlReader read(String result, ResultExceptionAction action) throws ResultException {
		return new VxmlReader(("<V_XML><Transaction>" + result + "</Transaction></V_XML>").getBytes(), action);
	}

	@Test
	void resultCodeRules() throws Exception {
		ResultExceptionAction off = ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF;
		// A numeric Code wins over Number: Code 5 gives 5 whatever Number says.
		assertEquals(5, read("<Result Status='-1' Code='5' Number='0x80049007'/>", off).getResultCode());
		// Without a Code, Number 0x8004900A gives 10, its last byte. 0x80070005 gives 255, not 5,
		// so only some Number values are mapped.
		assertEquals(10, read("<Result Status='-1' Number='0x8004900A'/>", off).getResultCode());
		assertEquals(255, read("<Result Status='-1' Number='0x80070005'/>", off).getResultCode());
		// A Code that is not a number, such as x1, also gives 255.
		assertEquals(255, read("<Result Status='-1' Code='x1'/>", off).getResultCode());
		// A Result with no attributes counts as code 0, and Code 0 alone gives SUCCESSFUL; Status
		// 1 gives SUCCESSFUL_WITH_WARNING.
		assertEquals(0, read("<Result/>", off).getResultCode());
		assertEquals(ResultStatus.SUCCESSFUL, read("<Result Code='0'/>", off).getResultStatus());
		assertEquals(ResultStatus.SUCCESSFUL_WITH_WARNING, read("<Result Status='1'/>", off).getResultStatus());
	}

	@Test
	void exceptionActions() throws Exception {
		String refused = "<Result Status='-1' Code='5' Source='Gateway' Description='Declined'/>";
		String general = "<Result Status='-1' Code='255' Description='Failure'/>";

		// The exception carries the Result's Code, Source and Description.
		ResultException ex = assertThrows(ResultException.class, () -> read(refused, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL));
		assertEquals(5, ex.getCode());
		assertEquals("Gateway", ex.getSource());
		assertEquals("Declined", ex.getDescription());

		// RESULT_EXCEPTION_ON_GENERAL_ERROR lets the refusal with code 5 through but throws for
		// code 255.
		assertEquals(5, read(refused, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR).getResultCode());
		assertThrows(ResultException.class, () -> read(general, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR));
		assertEquals(255, read(general, ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF).getResultCode());
		// Even with throwing off, text that is not well-formed XML still throws.
		assertThrows(ResultException.class, () -> new VxmlReader("<V_XML>".getBytes(), ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF));
	}

	@Test
	void receivedTextIsReadAsUtf8AndWithoutItsDtd(@TempDir File folder) throws Exception {
		ResultExceptionAction off = ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF;
		// The String constructor keeps the accented character in the description.
		assertEquals("Carte refus\u00e9e", new VxmlReader("<V_XML><Result Status='-1' Description='Carte refus\u00e9e'/></V_XML>", off).getResultDescription());

		File dtd = new File(folder, "result.dtd");
		Files.write(dtd.toPath(), "<!ENTITY text 'from the DTD'>".getBytes());
		String xml = "<!DOCTYPE V_XML SYSTEM '" + dtd.toURI() + "'><V_XML><Result Description='&text;'/></V_XML>";
		// The DOCTYPE names a local file with an entity. The reader throws instead of expanding
		// it, so no text from the file gets into a result.
		assertThrows(ResultException.class, () -> new VxmlReader(xml.getBytes(), off));
	}
}
