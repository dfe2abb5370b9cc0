/*
 * Exercises FileTransfer uploads and downloads against the local gateway server started once for
 * the class, which keeps each uploaded zip in GatewayFixture.STORE under a folder named after the
 * transfer's Command. Every test takes a fresh command, so the download that follows an upload
 * gets back that upload's zip. A plain file goes up zipped and comes back as its text. A zip goes
 * up and comes back byte for byte. Refusals show as a result code or as a ResultException,
 * depending on the ResultExceptionAction.
 */
package com.cyvifen.enterprise;

import static com.cyvifen.GatewayFixture.CERTIFICATE_ID;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyvifen.GatewayFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferTest {

	/**
	 * JUnit gives each test its own empty folder here, so the file names written below never clash
	 * between tests.
	 */
	@TempDir
	File folder;

	@BeforeAll
	static void startStandIn() throws Exception {
		GatewayFixture.start("", "");
	}

	/**
	 * Sets all the tags a transfer needs. The server's checkTransfer refuses a request with an
	 * empty Command or UserName with code 3, so leaving out UserName alone is enough to make it
	 * refuse.
	 */
	static FileTransfer transfer(String command, ResultExceptionAction action) throws ResultException {
		FileTransfer transfer = new FileTransfer("standin", CERTIFICATE_ID, action);
		transfer.setCommand(command);
		transfer.setTag("UserGroup", "613123");
		transfer.setTag("UserName", "Administrator");
		transfer.setTag("Password", "secret");
		return transfer;
	}

	static String command() {
		// The nanoTime suffix gives every call its own store folder. Download answers with the
		// newest .zip in the command's folder, so a reused name could return a zip left by another
		// test or an earlier run.
		return "RATES" + System.nanoTime();
	}

	/**
	 * getBytes() uses the platform charset, which does not matter for the ASCII text these tests
	 * write.
	 */
	File write(String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	void plainFileIsSentZippedAndDownloadedIntoAPath() throws Exception {
		String command = command();
		File rates = write("rates.csv", "USD,18.20\n");
		FileTransfer upload = transfer(command, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		upload.setTag("Region", "ZA");
		// The server copies every text field except Password and the file parts onto its Upload
		// answer. So the Region tag returns as an attribute, and ProductVersion shows the client
		// sends that field on its own.
		assertEquals(0, upload.upload(rates.getPath()));
		assertEquals("ZA", upload.getAttribute("Region"));
		assertEquals("4.0.1", upload.getAttribute("ProductVersion"));

		// The stored name is the uploaded part's file name, so rates.csv.zip with a single
		// rates.csv entry shows that the client zipped the file and named the zip after it.
		ZipFile stored = new ZipFile(new File(GatewayFixture.STORE, command + "/rates.csv.zip"));
		assertEquals("rates.csv", stored.entries().nextElement().getName());
		stored.close();

		File downloaded = new File(folder, "downloaded.txt");
		// A new FileTransfer with the same command fetches the newest zip, and the client writes
		// the zipped file's text to a path that is not a zip.
		assertEquals(ResultStatus.SUCCESSFUL, transfer(command, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).download(downloaded.getPath()));
		assertEquals("USD,18.20\n", new String(Files.readAllBytes(downloaded.toPath())));
	}

	@Test
	void zipIsSentAsItIsAndKeptWholeOnDownload() throws Exception {
		String command = command();
		File batch = new File(folder, "batch.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(batch));
		zip.putNextEntry(new ZipEntry("batch.txt"));
		zip.write("debit,100\n".getBytes());
		// Closing writes the zip's central directory; reading the bytes before this would give an
		// incomplete archive.
		zip.close();
		transfer(command, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).upload(batch.getPath());
		// Equal bytes show the client sent the zip as it was, without wrapping it in another zip.
		assertArrayEquals(Files.readAllBytes(batch.toPath()), Files.readAllBytes(new File(GatewayFixture.STORE, command + "/batch.zip").toPath()));

		File copy = new File(folder, "copy.zip");
		transfer(command, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).download(copy.getPath());
		assertArrayEquals(Files.readAllBytes(batch.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	void refusedTransfers() throws Exception {
		// A fresh command has no stored zip, so the server refuses with code 3. Under
		// RESULT_EXCEPTION_ON_GENERAL_ERROR that refusal is returned rather than thrown, with the
		// server's code and source kept.
		FileTransfer download = transfer(command(), ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
		assertEquals(ResultStatus.UNSUCCESSFUL, download.download(new File(folder, "none.txt").getPath()));
		assertEquals(3, download.getResultCode());
		assertEquals("cyviFen.GatewayStandIn", download.getResultSource());
		// The same refusal throws under RESULT_EXCEPTION_ON_UNSUCCESSFUL.
		assertThrows(ResultException.class, () -> transfer(command(), ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL).download(new File(folder, "none.txt").getPath()));

		// No tags are set here. Command is set, so checkTransfer passes its first check and
		// refuses on the missing UserName.
		FileTransfer upload = new FileTransfer("standin", CERTIFICATE_ID, ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
		upload.setCommand(command());
		ResultException refused = assertThrows(ResultException.class, () -> upload.upload(write("rates.csv", "USD").getPath()));
		assertEquals("UserName missing", refused.getDescription());
		// A local path that does not exist also ends in a ResultException.
		assertThrows(ResultException.class, () -> upload.upload(new File(folder, "missing.csv").getPath()));
	}
}
