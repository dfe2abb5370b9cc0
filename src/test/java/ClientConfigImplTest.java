/*
 * Drives the interactive ClientConfigImpl utility, mostly through its piped streams and once as a
 * child JVM on real standard streams. Each test answers the utility's prompts in order, then
 * checks the printed transcript and the settings that CurrentSettings reads back. Within one test
 * a second run sees what the first run saved, so it skips the gateway prompt that a fresh config
 * asks first.
 */
import static com.cyvifen.GatewayFixture.APPLICATION_ID;
import static com.cyvifen.GatewayFixture.CERTIFICATE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.GatewayFixture;
import com.cyvifen.util.CurrentSettings;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * converse blocks on read() if the utility waits for an answer that never comes, so this limit
 * fails such a test after 60 seconds instead of hanging the build.
 */
@Timeout(60)
class ClientConfigImplTest {

	@BeforeEach
	void startStandIn() throws Exception {
		// Writes the sample config again before each test; the gateway itself is started only on
		// the first call.
		GatewayFixture.start("", "");
	}

	/**
	 * Gives each answer after the next prompt and returns the text up to the last prompt.
	 */
	static StringBuilder converse(InputStream text, OutputStream keys, String... answers) throws Exception {
		StringBuilder output = new StringBuilder();
		for (String answer : answers) {
			// A prompt is taken to be text ending in " : " with nothing more already waiting; the
			// available() check keeps reading past a " : " inside output such as "Request ID :
			// {...}" as long as more text has arrived.
			while (output.length() < 3 || !output.substring(output.length() - 3).equals(" : ") || text.available() > 0) {
				int c = text.read();
				// End of stream before the next prompt means the utility stopped early; the
				// exception message carries the whole transcript so far.
				if (c < 0)
					throw new EOFException(output.toString());
				output.append((char) c);
			}
			// The answer is echoed into the transcript, so assertions can match "Gateway :
			// nowhere" as it would look on a console.
			output.append(answer).append('\n');
			keys.write((answer + "\n").getBytes());
			keys.flush();
		}
		return output;
	}

	/**
	 * Runs the utility through its pipes and returns all its text.
	 */
	static String run(String... answers) throws Exception {
		ClientConfigImpl config = new ClientConfigImpl();
		// run() is still in progress while converse feeds it, so it has its own thread and the
		// test thread plays the user.
		Thread thread = new Thread(() -> config.run(new String[0]));
		thread.start();
		StringBuilder output = converse(config.getOutputStream(), config.getInputStream(), answers);
		// After the last answer join waits for run() to return; the loop then drains the text
		// printed after the last prompt, such as "Exit.".
		thread.join();
		while (config.getOutputStream().available() > 0)
			output.append((char) config.getOutputStream().read());
		return output.toString();
	}

	static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Fails with the whole text as the message when nothing matches; otherwise returns group 1
		// of the first match.
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	@Test
	void firstStartAsksForTheDefaultGateway() throws Exception {
		// "nowhere" is refused and the prompt repeats, "Q" is not a menu option, and "X" leaves;
		// the gateway saved is the second answer.
		String output = run("nowhere", "standin", "Q", "X");
		assertTrue(output.contains("Gateway : nowhere\nInvalid entry!"), output);
		assertTrue(output.contains("\tiveridev\n"));
		assertTrue(output.contains("Invalid option!\n"));
		assertTrue(output.endsWith("Exit.\n"));
		assertEquals("standin", CurrentSettings.getGateway(null));
	}

	@Test
	void systemStreamStartsTheUtilityOnTheConsole() throws Exception {
		// The child JVM gets the test's classpath and the fixture's client home, so it reads the
		// same config as the in-process tests.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DcyviFenClient_Home=" + GatewayFixture.HOME,
				"-cp", System.getProperty("java.class.path"), "SystemStream").start();
		String output = converse(program.getInputStream(), program.getOutputStream(), "standin").toString();
		// answers sent ahead wait for their prompts
		program.getOutputStream().write("5\nX\n".getBytes());
		// Closing the child's input after X means it cannot block for more; readAllBytes returns
		// once the child closes its output.
		program.getOutputStream().close();
		output += new String(program.getInputStream().readAllBytes());
		assertEquals(0, program.waitFor());
		assertTrue(output.contains("cyviFen Client Configuration Utility v4.0.1\n"), output);
		assertTrue(output.contains("\n" + GatewayFixture.HOME.getPath() + "\n"));
		assertTrue(output.endsWith("Exit.\n"));
	}

	@Test
	void captureDefaultCertificateID() throws Exception {
		// The invalid ID is refused with a message; the braced upper-case form is then accepted
		// and read back as the plain lower-case ID.
		String output = run("standin", "1", "", "not-a-guid", "{" + CERTIFICATE_ID.toUpperCase() + "}", "Y", "X");
		assertTrue(output.contains("\"not-a-guid\" is not a valid Certificate ID"));
		assertEquals(CERTIFICATE_ID, CurrentSettings.getCertificateID("standin", null));

		// The menu choice comes first here because the gateway saved by the previous run is no
		// longer asked for.
		output = run("1", "", APPLICATION_ID, "Y", "Y", "X");
		assertTrue(output.contains("Default CertificateID changed to " + APPLICATION_ID));
		assertEquals(APPLICATION_ID, CurrentSettings.getCertificateID("standin", null));
	}

	@Test
	void setClientAuthentication() throws Exception {
		String keys = GatewayFixture.keys().getPath();
		// Option 2 is taken twice in one run; the answers after each "2" follow that option's
		// prompts, the second pass naming the alias that GatewayFixture.keys generated.
		String output = run("standin", "2", "", "1", "1", keys, "client.p12", "changeit", "Y",
				"2", "", "1", "2", "", "client.p12", "changeit", GatewayFixture.CLIENT_ALIAS, "", "Y", "X");
		assertTrue(output.contains("Client Authentication Enabled\n"));
		assertEquals("keystore", CurrentSettings.getCertificateSource("standin", null));
		assertEquals("client.p12", CurrentSettings.getCertificateFile("standin", null));
		assertEquals("client.p12", CurrentSettings.getKeyStoreFile("standin", null));
		assertEquals(GatewayFixture.CLIENT_ALIAS, CurrentSettings.getCertificateID("standin", null));
		assertEquals("yes", CurrentSettings.getClientAuthentication("standin", null));

		// A later run through the same option, answering "2", stores "no".
		output = run("2", "", "2", "X");
		assertTrue(output.contains("Client Authentication Disabled\n"));
		assertEquals("no", CurrentSettings.getClientAuthentication("standin", null));
	}

	@Test
	void applicationIdPing() throws Exception {
		String output = run("standin", "3", "", CERTIFICATE_ID, APPLICATION_ID, "test", "X");
		assertTrue(output.contains("The Gateway Ping was successful:\n"));
		find("Request ID : (\\{[0-9a-f-]{36}\\})", output);
	}

	@Test
	void oneCentTransaction() throws Exception {
		// The printed amount is expected to be 1, the one cent of the test's name, with a
		// six-digit authorisation code.
		String output = run("standin", "4", "", CERTIFICATE_ID, APPLICATION_ID, "", "", "122030", "zar", "X");
		assertTrue(output.contains("The transaction was processed successfully :\n"));
		assertEquals("1", find("Amount : (\\S+)", output));
		find("Authorisation Code : (\\d{6})\n", output);
		find("Acquirer Reference : (\\S+)\n", output);
	}

	@Test
	void showClientHome() throws Exception {
		assertTrue(run("standin", "5", "X").contains("The cyviFen Client Home location is: . . .\n" + GatewayFixture.HOME.getPath() + "\n"));
	}

	@Test
	void track2SessionKeyIsTheSameTheSecondTime() throws Exception {
		// Option A is run twice in one session, and the key is 32 hex digits, a colon and 16 more.
		String output = run("standin", "A", "", "Test", "A", "", "", "X");
		String key = find("obtained succesfully:\n +(\\S+)", output);
		assertTrue(key.matches("[0-9A-F]{32}:[0-9A-F]{16}"));
		// The [\s\S]* skips past the first key, so group 1 is the key printed the second time and
		// must equal the first.
		assertEquals(key, find("obtained succesfully:\n +\\S+[\\s\\S]*obtained succesfully:\n +(\\S+)", output));
	}
}
