import static com.cyvifen.GatewayFixture.CERTIFICATE_ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvifen.GatewayFixture;
import com.cyvifen.util.CurrentSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FileTransfer utility and UploadTester, run through their main methods.
 */
class ProgramsTest {

	@TempDir
	File folder;

	@BeforeEach
	void startStandIn() throws Exception {
		GatewayFixture.start("", "");
	}

	static String output(Runnable program) {
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// System.out is replaced only while the program runs and put back in finally, so a program
		// that throws does not leave later output captured.
		System.setOut(new PrintStream(output, true));
		try {
			program.run();
		} finally {
			System.setOut(console);
		}
		return output.toString();
	}

	static String fileTransfer(String... args) {
		return output(() -> FileTransfer.main(args));
	}

	@Test
	void fileTransferUploadsAndDownloads() throws Exception {
		// The "." arguments of the first call are resolved from these defaults, as the
		// CertificateID echoed in the output shows.
		CurrentSettings.setGateway("standin");
		CurrentSettings.setCertificateID("standin", CERTIFICATE_ID);
		File bins = new File(folder, "bins.csv");
		Files.write(bins.toPath(), "411111,VISA\n".getBytes());
		// nanoTime makes the command unique, so files kept in the store by earlier runs under
		// another command do not interfere.
		String command = "BINS" + System.nanoTime();

		String output = fileTransfer("-u", ".", ".", command, "613123", "Administrator", "secret", bins.getPath(), "Region", "ZA");
		assertTrue(output.contains("uploaded succesfully\nCompleted successfully\n"), output);
		// The echo lists the upload as bins.csv.zip, so the CSV file was zipped before sending.
		assertTrue(output.contains("Upload bins.csv.zip {CertificateID=" + CERTIFICATE_ID + ", Command=" + command + ", ProductVersion=4.0.1, Region=ZA, UserGroup=613123, UserName=Administrator"), output);

		File copy = new File(folder, "copy.zip");
		assertTrue(fileTransfer("-d", "standin", CERTIFICATE_ID, command, "613123", "Administrator", "secret", copy.getPath()).contains("Completed successfully"));
		// Opening the download as a ZipFile proves it is a readable archive; it is then uploaded
		// again unchanged under its own name.
		new ZipFile(copy).close();
		assertTrue(fileTransfer("-u", "standin", ".", command, "613123", "Administrator", "secret", copy.getPath()).contains("Upload copy.zip"));

		File text = new File(folder, "bins.txt");
		// With upper-case -D the downloaded file is expected to hold the original CSV bytes, not
		// the zip.
		fileTransfer("-D", ".", ".", command, "613123", "Administrator", "secret", text.getPath());
		assertEquals("411111,VISA\n", new String(Files.readAllBytes(text.toPath())));
	}

	@Test
	void fileTransferErrors() {
		String refused = fileTransfer("-d", "standin", CERTIFICATE_ID, "NOTHING", "613123", "Administrator", "secret", new File(folder, "x.txt").getPath());
		assertTrue(refused.contains("Code: 3\nDescription: No file for command 'NOTHING'\nSource: cyviFen.GatewayStandIn\n"), refused);
		assertTrue(fileTransfer().contains("Usage: FileTransfer [[-u]|[-d]] gateway certificateID\n"));
		// A trailing "Region" without its value gets the usage text, unlike the upload above that
		// paired Region with ZA.
		assertTrue(fileTransfer("-d", "standin", CERTIFICATE_ID, "NOTHING", "613123", "Administrator", "secret", "x.txt", "Region").contains("Usage:"));
		assertTrue(fileTransfer("-x", "standin", CERTIFICATE_ID, "NOTHING", "613123", "Administrator", "secret", "x.txt").contains("Error: First parameter must be -u or -d\n"));
	}

	@Test
	void uploadTesterDownloadsBinLookup() throws Exception {
		// UploadTester downloads the BINLOOKUP command's file, so a zip holding one text entry is
		// put in the store under that name first.
		File store = new File(GatewayFixture.STORE, "BINLOOKUP");
		store.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(store, "binlookup.zip")));
		zip.putNextEntry(new ZipEntry("binlookup.txt"));
		zip.write("411111,VISA\n".getBytes());
		zip.close();
		// UploadTester writes tmp.txt under "d:", so that folder is created here and removed with
		// the file in finally.
		File d = new File("d:");
		d.mkdir();
		try {
			String output = output(() -> UploadTester.main(new String[0]));
			assertTrue(output.contains("Code       : 0\n") && output.endsWith("Successful\n"), output);
			// UploadTester sends its own certificate ID and asks for tmp.txt, and the file written
			// must hold the entry's text unzipped.
			assertTrue(output.contains("Download binlookup.zip {CertificateID=0c9d8e7f-6a5b-4c3d-2e1f-0a9b8c7d6e5f, Command=BINLOOKUP, FileName=tmp.txt"), output);
			assertEquals("411111,VISA\n", new String(Files.readAllBytes(new File(d, "tmp.txt").toPath())));
		} finally {
			new File(d, "tmp.txt").delete();
			d.delete();
		}
	}
}
