/*
 * Shared test setup: one GatewayStandIn per JVM on a free port, the client config rewritten from
 * the sample in stubs, fixed IDs that the tests send, and PKCS12 key stores made once with the
 * JDK's keytool. port is static and set by the first start, so every later config write points the
 * gateways at that same port.
 */
package com.cyvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gateway.GatewayStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Starts the gateway stand-in in the test's JVM and writes the client home's config from
 * stubs/cyviFenClient.config, its gateways pointed at the stand-in's port.
 */
public class GatewayFixture {

	/**
	 * The cyviFenClient_Home system property must be set before this class loads, or new
	 * File(null) throws a NullPointerException.
	 */
	public static final File HOME = new File(System.getProperty("cyviFenClient_Home"));
	public static final File CONFIG = new File(HOME, "cyviFenClient.config");
	public static final File STORE = new File(HOME, "store");
	public static final String CERTIFICATE_ID = "5a3c1e2b-0f4d-4b6a-9c8e-7d1f2a3b4c5d";
	public static final String APPLICATION_ID = "9b2e4c6d-1a3f-4e5b-8c7d-6f5e4d3c2b1a";
	public static final String CLIENT_ALIAS = "7e6d5c4b-3a29-4817-a6f5-e4d3c2b1a098";
	public static final String PAN = "4242424242424242";
	public static int port;

	public static synchronized void start(String defaults, String gateways) throws Exception {
		if (port == 0)
			port = GatewayStandIn.start(0, STORE, null, null, null).getAddress().getPort();
		writeConfig(defaults, gateways);
	}

	/**
	 * The sample config with more DEFAULTS settings and more gateways, port 8080 being the
	 * stand-in's. Its time is moved on, so CurrentSettings reads it again.
	 */
	public static void writeConfig(String defaults, String gateways) throws IOException {
		String config = new String(Files.readAllBytes(Paths.get("stubs", "cyviFenClient.config")));
		config = config.replace("</DEFAULTS>", defaults + "</DEFAULTS>").replace("</GATEWAYS>", gateways + "</GATEWAYS>").replace("8080", String.valueOf(port));
		HOME.mkdirs();
		long previous = CONFIG.lastModified();
		Files.write(CONFIG.toPath(), config.getBytes());
		// Two writes within the clock's resolution could share a timestamp; setting it at least
		// 2000 ms past both the old stamp and now makes each write look newer than the last.
		CONFIG.setLastModified(Math.max(previous, System.currentTimeMillis()) + 2000);
	}

	public static String gateway(String name, int port, boolean secure, String settings) {
		return "<GATEWAY Name='" + name + "'><ADDRESS>127.0.0.1</ADDRESS><SECURE>" + (secure ? "on" : "off") + "</SECURE><PORT><CLEAR>" + port
				+ "</CLEAR><SECURE>" + port + "</SECURE></PORT>" + settings + "</GATEWAY>";
	}

	public static String newId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * server.p12 (for 127.0.0.1) and client.p12 (alias CLIENT_ALIAS), made by keytool, password
	 * "changeit".
	 */
	public static synchronized File keys() throws Exception {
		File keys = new File("target", "keys");
		// client.p12 is generated second, so when it exists both stores are there and keytool is
		// not run again.
		if (!new File(keys, "client.p12").exists()) {
			keys.mkdirs();
			keytool(keys, "server.p12", "server", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost");
			keytool(keys, "client.p12", CLIENT_ALIAS, "CN=cyviFen client");
		}
		return keys.getAbsoluteFile();
	}

	static void keytool(File folder, String file, String alias, String name, String... more) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-validity", "3650", "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
				"-keystore", new File(folder, file).getPath(), "-alias", alias, "-dname", name));
		command.addAll(Arrays.asList(more));
		// inheritIO puts keytool's output in the test log, and any non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
