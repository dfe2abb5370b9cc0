package com.cyvifen.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.enterprise.ResultException;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CurrentSettingsTest {

	File config = new File(System.getProperty("cyviFenClient_Home"), "cyviFenClient.config");

	@BeforeEach
	void removeConfig() {
		config.delete();
	}

	@Test
	void defaultConfigIsWrittenToTheClientHomeAndReadBack() throws Exception {
		assertArrayEquals(new String[] { "nedbank", "host", "iveriqa" }, CurrentSettings.getAvailibleGateways());
		assertTrue(config.isFile());
		assertEquals(config.getAbsolutePath(), CurrentSettings.getConfigFilePath());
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
		assertThrows(ResultException.class, () -> CurrentSettings.getGatewayAddress("unknown"));
	}

	@Test
	void legacyGatewayNameNedcorIsNedbank() throws Exception {
		assertEquals("nedbank", CurrentSettings.getGateway("nedcor"));
		CurrentSettings.setGateway("nedcor");
		assertEquals("nedbank", CurrentSettings.getGateway(null));
		assertEquals("portal.gateway-a.example", CurrentSettings.getGatewayAddress(CurrentSettings.getGateway(null)));
	}
}
