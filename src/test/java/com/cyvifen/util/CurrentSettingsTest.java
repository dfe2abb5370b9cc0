/*
 * Checks CurrentSettings against the config file in the folder named by the client-home system
 * property. Each test deletes the file first, so CurrentSettings writes its defaults again, which
 * the first test checks field by field. It also checks that a legacy gateway name maps to its
 * current one and that a setter saves to disk. A change made to the file on disk is read again.
 */
package com.cyvifen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.enterprise.ResultException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CurrentSettingsTest {

	/**
	 * If the property is unset, File with a null parent resolves the name against the working
	 * directory.
	 */
	File config = new File(System.getProperty("cyviFenClient_Home"), "cyviFenClient.config");

	@BeforeEach
	void removeConfig() {
		// delete just returns false when the file is absent, so the first test also starts
		// cleanly.
		config.delete();
	}

	@Test
	void defaultConfigIsWrittenToTheClientHomeAndReadBack() throws Exception {
		// Asking for the gateways is enough to write the default file, as the next assertion
		// checks.
		assertArrayEquals(new String[] { "nedbank", "host", "iveriqa" }, CurrentSettings.getAvailibleGateways());
		assertTrue(config.isFile());
		assertEquals(config.getAbsolutePath(), CurrentSettings.getConfigFilePath());
		// A null name asks for the default gateway, and the default file sets none.
		assertNull(CurrentSettings.getGateway(null), "no default gateway");
		assertEquals("portal.gateway-b.example", CurrentSettings.getGatewayAddress("host"));
		assertEquals("/cyviFenGateway/Gateway.aspx", CurrentSettings.getGatewayPath("host"));
		assertEquals("/cyviFenLoader/Upload.aspx", CurrentSettings.getGatewayUploadPath("host"));
		assertTrue(CurrentSettings.isGatewayUseSecure("host"));
		assertEquals("443", CurrentSettings.getGatewayPortSecure("host"));
		assertEquals("no", CurrentSettings.getClientAuthentication("host", null));
		assertEquals("", CurrentSettings.getCertificateID("host", null));
		assertEquals(60, CurrentSettings.getTimeout());
		assertTrue(CurrentSettings.isVXML2());
		assertTrue(CurrentSettings.getErrorFile().endsWith("logs" + File.separator + "cyviFenClientErrors%g.txt"));
		// A gateway name absent from the settings throws rather than giving null.
		assertThrows(ResultException.class, () -> CurrentSettings.getGatewayAddress("unknown"));
	}

	@Test
	void legacyGatewayNameNedcorIsNedbank() throws Exception {
		assertEquals("nedbank", CurrentSettings.getGateway("nedcor"));
		// The legacy name is accepted as the default, yet reading it back gives the current name.
		CurrentSettings.setGateway("nedcor");
		assertEquals("nedbank", CurrentSettings.getGateway(null));
		assertEquals("portal.gateway-a.example", CurrentSettings.getGatewayAddress(CurrentSettings.getGateway(null)));
	}

	@Test
	void setterIsSavedAndTheChangedFileIsReadAgain() throws Exception {
		CurrentSettings.setCertificateID("host", "{5A3C1E2B-0F4D-4B6A-9C8E-7D1F2A3B4C5D}");
		String saved = new String(Files.readAllBytes(config.toPath()));
		// The ID given upper-case and in braces is saved lower-case without braces.
		assertTrue(saved.contains("<DEFAULTCERTIFICATEID>5a3c1e2b-0f4d-4b6a-9c8e-7d1f2a3b4c5d</DEFAULTCERTIFICATEID>"));

		Files.write(config.toPath(), saved.replace("5a3c1e2b", "0badcafe").getBytes());
		// The file's time is moved 2000 ms ahead so the rewrite counts as a change even where
		// timestamp resolution would leave it equal to the saved time.
		config.setLastModified(config.lastModified() + 2000);
		assertEquals("0badcafe-0f4d-4b6a-9c8e-7d1f2a3b4c5d", CurrentSettings.getCertificateID("host", null));
	}
}
