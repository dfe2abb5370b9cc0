/*
 * Sends files to a gateway and fetches files from it over multipart HTTP requests, and exposes the
 * gateway's parsed V_XML answer. Setters fill in the gateway, certificate ID, keystore and
 * certificate files, timeout, keep-alive, command and extra tags. upload or download then runs
 * doChecks, posts the fixed form fields plus the extra tags, and stores the answer as a VxmlReader
 * in vxmlReader. Upload zips any file that is not already a zip archive; download saves the body
 * to a temp file, then either parses it as V_XML or copies or unzips it to the destination. Extra
 * tags are cleared at the end of every upload or download call, so they must be set again before
 * each transfer.
 */
package com.cyvifen.enterprise;

import com.cyvifen.net.http.MultipartUtility;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.util.Zipper;
import com.cyvifen.xml.VxmlReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A FileTransfer using the CyviFen gateway
 * 
 */
public class FileTransfer
{
	// HTTP Client SSL Connection Settings
	int		timeout	= CurrentSettings.getFileTransferTimeout();
	/**
	 * Both this flag and timeout are handed to HttpHelper.createHttpURLConnection for each
	 * request, so changes affect only later transfers.
	 */
	boolean	keepAlive	= true;
	/**
	 * Keystore location
	 */
	String					certificatePath	= null;
	/**
	 * These keystore and certificate values are never read here except to be passed unchanged to
	 * HttpHelper.createHttpURLConnection.
	 */
	String					keystoreFile		= null;
	String					keystorePassword	= null;
	String					certificateFile	= null;
	String					certificatePassword	= null;
	/**
	 * Holds the resolved Guid, not the string given to setCertificateID; it stays null until
	 * CurrentSettings yields a Guid, and doChecks refuses to transfer while it is null.
	 */
	Guid						certificateID = null;
	/**
	 * Stored upper-cased by setCommand; doChecks rejects a null or empty value.
	 */
	String					command;
	String					gateway;
	boolean					prepareCalled;
	/**
	 * Handed to every VxmlReader built by the transfers, both for answers and for local errors.
	 */
	ResultExceptionAction	resultExceptionAction	= ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR;
	/**
	 * Answer of the most recent upload or download; each transfer replaces it, and the result
	 * getters read it.
	 */
	VxmlReader				vxmlReader				= null;
	/**
	 * Extra form fields sent with the next transfer; Hashtable rejects null names and values with
	 * a NullPointerException.
	 */
	Hashtable<String, String>			additionalTags			= new Hashtable<String, String>();

	public FileTransfer()
	{
	}

	/**
	 * The gateway is set before the certificate because setCertificateID passes the current
	 * gateway field to CurrentSettings.getCertificateGuid for its lookup.
	 */
	public FileTransfer(String gateway, String certificateID, ResultExceptionAction resultExceptionAction) throws ResultException
	{
		setGateway(gateway);
		setCertificateID(certificateID);
		setResultExceptionAction(resultExceptionAction);
	}

	/**
	 * Gateway and certificate stay unset here; doChecks resolves defaults from CurrentSettings
	 * when a transfer starts.
	 */
	public FileTransfer(ResultExceptionAction resultExceptionAction) throws ResultException
	{
		setResultExceptionAction(resultExceptionAction);
	}

	public FileTransfer(String gateway, String certificateID) throws ResultException
	{
		setGateway(gateway);
		setCertificateID(certificateID);
	}

	public String getClientHome()
	{
		return CurrentSettings.getClientHome();
	}

	/**
	 * Same effect as setResultExceptionAction; it only changes readers built by later transfers,
	 * not the one already stored.
	 */
	public void setExceptionAction(ResultExceptionAction resultExceptionAction)
	{
		this.resultExceptionAction = resultExceptionAction;
	}

	/**
	 * Gets the gateway URL
	 * 
	 * @return the gateway, falling back to the default gateway
	 */
	public String getGateway()
	{
		// setGateway(null) asks CurrentSettings for a default; if that is also null the field
		// stays null and checkGateway reports it.
		if (this.gateway == null)
			setGateway(null);
		return gateway;
	}

	/**
	 * Sets the gateway URL
	 * 
	 * @param gateway
	 */
	public void setGateway(String gateway)
	{
		// A null result from CurrentSettings leaves the previous gateway in place, so this setter
		// cannot clear an already set gateway.
		if ((gateway = CurrentSettings.getGateway(gateway)) != null)
			this.gateway = gateway;
	}

	/**
	 * Checks that either the gateway value is set or a default gateway is
	 * available from CurrentSettings
	 * 
	 * @throws ResultException
	 */
	private void checkGateway() throws ResultException
	{
		// Goes through getGateway rather than the field so the default gateway is tried before
		// failing.
		if (getGateway() == null)
		{
			Client.getErrorLogger().severe("Gateway not set and no default gateway specified.");
			throw new ResultException("Gateway not set and no default gateway specified.", (Throwable) null);
		}
	}

	/**
	 * Checks that either the certificate ID is set or a default certificate ID
	 * is available from CurrentSettings
	 * 
	 * @throws ResultException
	 */
	private void checkCertificateID() throws ResultException
	{
		if (this.certificateID == null)
		{
			// Asking with null looks up a default certificate for the gateway resolved just before
			// in doChecks.
			setCertificateID(null);
			if (this.certificateID == null)
			{
				Client.getErrorLogger().severe("CertificateID not set and no default certificate ID specified.");
				throw new ResultException("CertificateID not set and no default certificate ID specified.", (Throwable) null);
			}
		}
	}

	/**
	 * Sets the path of the keystore file
	 * 
	 * @param certificatePath
	 *        : eg C:\Certificates
	 */
	public void setCertificatePath(String certificatePath)
	{
		this.certificatePath = certificatePath;
	}

	/**
	 * Sets the keystore file name. eg: keystore.dat
	 * 
	 * @param keystoreFile
	 */
	public void setKeyStoreFile(String keystoreFile)
	{
		this.keystoreFile = keystoreFile;
	}

	/**
	 * Sets the keystore password
	 * 
	 * @param keystorePassword
	 */
	public void setKeyStorePassword(String keystorePassword)
	{
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Sets the certificate file name.
	 * 
	 * @param certificateFile
	 */
	public void setCertificateFile(String certificateFile)
	{
		this.certificateFile = certificateFile;
	}

	/**
	 * Sets the certificate password
	 * 
	 * @param certificatePassword
	 */
	public void setCertificatePassword(String certificatePassword)
	{
		this.certificatePassword = certificatePassword;
	}

	/**
	 * Sets the certificateID
	 * 
	 * @param certificateID
	 */
	public void setCertificateID(String certificateID) throws ResultException
	{
		// The lookup uses whatever gateway is set at this moment, which may still be null; a null
		// result keeps the earlier certificate ID.
		Guid certGuid = CurrentSettings.getCertificateGuid(gateway, certificateID);
		if (certGuid == null)
			return;
		this.certificateID = certGuid;
	}

	/**
	 * Sets the command
	 * 
	 * @param command
	 */
	public void setCommand(String command)
	{
		// A null command makes toUpperCase throw NullPointerException.
		this.command = command.toUpperCase();
	}

	/**
	 * Sets an additional tag that will be sent to the server as part of the
	 * commands If the tag has already been set it will be overridden
	 * 
	 * @param name
	 * @param value
	 */
	public void setTag(String name, String value)
	{
		// Names are case-sensitive here, so "filename" and "FileName" are two entries; the
		// transfer loops skip reserved names case-insensitively.
		if (this.additionalTags.containsKey(name))
			this.additionalTags.remove(name);
		this.additionalTags.put(name, value);
	}

	private void doChecks() throws ResultException
	{
		// Gateway first, so that checkCertificateID resolves its default against the resolved
		// gateway.
		checkGateway();
		checkCertificateID();
		if (this.command == null || this.command.length() == 0)
			throw new ResultException("Command is not set", (Throwable) null);
	}

	/**
	 * Uploads the specified file to the gateway. A file that is not already a
	 * zip file is compressed to a zip file before upload
	 * 
	 * @param pathFileName
	 *        : Full name and path of the file to upload
	 */
	public int upload(String pathFileName) throws ResultException 
	{
		try
		{
			// The checks run inside the try so the tags are cleared even when a check throws.
			doChecks();

			File file = new File(pathFileName);
			// Only existence is tested; the actual reading and zipping happen in privateUpload.
			if (!file.exists())
				throw new ResultException("File not found '" + file.getAbsolutePath() + "'", (Throwable) null);

			// privateUpload turns its failures into a VxmlReader carrying the code, so most errors
			// come back as a result code rather than an exception.
			vxmlReader = privateUpload(file);

			return vxmlReader.getResultCode();
		}
		finally
		{
			this.additionalTags.clear();
		}
	}

	/**
	 * Uploads a file
	 * 
	 * @param file
	 * @return the reader for the gateway response
	 */
	private VxmlReader privateUpload(File file) throws ResultException 
	{
		InputStream in = null;
		try
		{
			// A zip with at least one entry is sent as it is under its own name; anything else is
			// compressed first and sent with ".zip" appended, e.g. "report.csv" goes as
			// "report.csv.zip".
			if (isZipFile(file))
			{
				in = new FileInputStream(file);
				return uploadZipped(in, file.getName());
			}

			Zipper zipper = new Zipper(new File[] { file });
			in = zipper.getCompressedInputStream();
			return uploadZipped(in, file.getName() + ".zip");
		}
		catch (ResultException ex)
		{
			// A ResultException keeps its source, code and description in the reader; any other
			// exception becomes code 255 with its message.
			return new VxmlReader(ex.getSource(), ex.getCode(), ex.getDescription(), resultExceptionAction);
		}
		catch (Exception ex)
		{
			return new VxmlReader(255, ex.getMessage(), resultExceptionAction);
		}
		finally
		{
			try
			{
				// Closes the stream handed to uploadZipped, whichever branch opened it.
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private boolean isZipFile(File file)
	{
		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(file);
			// An archive with no entries counts as not zipped, and any failure to open it as a zip
			// gives false.
			return zipFile.entries().hasMoreElements();
		}
		catch (Exception ex)
		{
			return false;
		}
		finally
		{
			if (zipFile != null)
				try
				{
					zipFile.close();
				}
				catch (Throwable t)
				{
				}
		}
	}

	/**
	 * Uploads a zipped stream to the gateway as a multipart request
	 * 
	 * @param zipStream
	 * @param filename
	 * @return the reader for the gateway response
	 * @throws ResultException
	 */
	private VxmlReader uploadZipped(InputStream zipStream, String filename) throws ResultException 
	{
		InputStream in = null;
		// The gateway field is non-null here because doChecks ran first in upload.
		URL url = Client.createUploadPathURL(gateway);
		HttpURLConnection http = null;
		try
		{
			String charset = "UTF-8";
			String boundary = MultipartUtility.createBoundary();

			Client.getDebugLogger().info("Connecting to '" + url.toString() + "'");
			http = HttpHelper.createHttpURLConnection(gateway, url, certificatePath, keystoreFile, keystorePassword, certificateFile, certificatePassword, certificateID, timeout, keepAlive);
			http.setRequestProperty("Content-Type", MultipartUtility.getContentType(boundary));

			MultipartUtility multipart = new MultipartUtility(http, charset, boundary);
			// The four fixed fields go first; the tag loop below skips tags with the same names so
			// callers cannot override them.
			multipart.addFormField("Command", this.command.toUpperCase());
			Client.getDebugLogger().info("Command = " + this.command.toUpperCase());
			multipart.addFormField("Version", CurrentSettings.getVxmlVersion());
			Client.getDebugLogger().info("Version = " + CurrentSettings.getVxmlVersion());
			multipart.addFormField("ProductVersion", CurrentSettings.CLIENT_VERSION);
			Client.getDebugLogger().info("ProductVersion = " + CurrentSettings.CLIENT_VERSION);
			multipart.addFormField("CertificateID", this.certificateID.toString());
			Client.getDebugLogger().info("CertificateID = " + this.certificateID.toString());

			for (Enumeration<String> e = additionalTags.keys(); e.hasMoreElements();)
			{
				String name = e.nextElement();
				if (name.equalsIgnoreCase("Command") || name.equalsIgnoreCase("Version") || name.equalsIgnoreCase("ProductVersion") || name.equalsIgnoreCase("CertificateID"))
					continue;
				String value = additionalTags.get(name);
				// Only the log masks the password; the real value is still sent as a form field.
				if (name.equalsIgnoreCase("Password"))
					Client.getDebugLogger().info(name + " = " + "******");
				else
					Client.getDebugLogger().info(name + " = " + value);
				multipart.addFormField(name, value);
			}

			// The file part is added after every form field.
			multipart.addFilePart(filename, zipStream);
			Client.getDebugLogger().info("FileName = " + filename);

			// The response lines are collected from the multipart helper once the request is
			// finished.
			List<String> response = multipart.finish();
			StringBuilder builder = new StringBuilder();
			for (String line : response)
				builder.append(line);

			// Response lines are joined without separators, then re-encoded as UTF-8. The reader
			// uses the action configured on this object, as download does.
			return new VxmlReader(builder.toString().getBytes(charset), resultExceptionAction);

		}
		catch (IOException ix)
		{
			// An IOException becomes code 255 "Connection error"; a ResultException is rethrown
			// unchanged and any other exception is reported as code 255 "SSL Exception".
			throw new ResultException(255, "Connection error. (" + ix.getMessage() + ")");
		}
		catch (Exception ex)
		{
			if (ex instanceof ResultException)
				throw (ResultException) ex;
			throw new ResultException(255, "SSL Exception. (" + ex.getMessage() + ")");
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}

			// The connection is dropped after every upload, whatever the outcome.
			if (http != null)
				http.disconnect();
		}
	}

	/**
	 * Downloads a file from the Gateway to the given path.
	 * 
	 * @param pathFileName
	 * @return the result status of the download
	 * @throws ResultException
	 */
	public ResultStatus download(String pathFileName) throws ResultException
	{
		try
		{
			doChecks();

			vxmlReader = privateDownload(pathFileName);

			// Unlike upload, this returns the result status rather than the numeric code.
			return vxmlReader.getResultStatus();
		}
		finally
		{
			this.additionalTags.clear();
		}
	}

	private VxmlReader privateDownload(String pathFileName) throws ResultException
	{
	
		File tmpFile;
		FileOutputStream tmpOut = null;
		String recieveXML = "";
		URL url = Client.createDownloadPathURL(gateway);
		HttpURLConnection http = null;
		tmpFile = null;
		try
		{
			String charset = "UTF-8";
			String boundary = MultipartUtility.createBoundary();

			Client.getDebugLogger().info("Connecting to '" + url.toString() + "'");
			http = HttpHelper.createHttpURLConnection(gateway, url, certificatePath, keystoreFile, keystorePassword, certificateFile, certificatePassword, certificateID, timeout, keepAlive);
			http.setRequestProperty("Content-Type", MultipartUtility.getContentType(boundary));

			MultipartUtility multipart = new MultipartUtility(http, charset, boundary);

			// A null or empty path is rejected before any form field is written.
			if (pathFileName == null || pathFileName.length() == 0)
				throw new ResultException("'pathFileName' parameter cannot be null", (Throwable) null);
				
			File destinationFile = new File(pathFileName);

			Client.getDebugLogger().info("Connecting to '" + url.toString() + "'");

			multipart.addFormField("Command", this.command.toUpperCase());
			Client.getDebugLogger().info("Command = " + this.command.toUpperCase());
			multipart.addFormField("Version", CurrentSettings.getVxmlVersion());
			Client.getDebugLogger().info("Version = " + CurrentSettings.getVxmlVersion());
			multipart.addFormField("ProductVersion", CurrentSettings.CLIENT_VERSION);
			Client.getDebugLogger().info("ProductVersion = " + CurrentSettings.CLIENT_VERSION);
			multipart.addFormField("CertificateID", this.certificateID.toString());
			Client.getDebugLogger().info("CertificateID = " + this.certificateID.toString());
			/*
			 * If FileName is not specified we add it
			 */
			if (!this.additionalTags.containsKey("FileName"))
			{
				multipart.addFormField("FileName", destinationFile.getName());
				Client.getDebugLogger().info("FileName = " + destinationFile.getName());
			}

			for (Enumeration<String> e = additionalTags.keys(); e.hasMoreElements();)
			{
				String name = e.nextElement();
				if (name.equalsIgnoreCase("Command") || name.equalsIgnoreCase("Version") || name.equalsIgnoreCase("ProductVersion") || name.equalsIgnoreCase("CertificateID"))
					continue;
				String value = additionalTags.get(name);
				if (name.equalsIgnoreCase("Password"))
					Client.getDebugLogger().info(name + " = " + "******");
				else
					Client.getDebugLogger().info(name + " = " + value);
				multipart.addFormField(name, value);
			}

			// Flushed rather than finished: the body is read straight from http.getInputStream
			// below, not through MultipartUtility.
			multipart.flush();

			boolean isZipFile = false;
			boolean localFileNameIsZipped = false;
			
			// Now we copy the downloaded file to temp
			tmpFile = File.createTempFile("cyvifen", ".tmp");
			Client.getDebugLogger().info("Downloading to '" + tmpFile.getAbsolutePath() + "'");

			// The whole body goes to the temp file first, so that it can be tested as a zip before
			// anything touches the destination.
			tmpOut = new FileOutputStream(tmpFile);
			InputStream in = http.getInputStream();

			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) != -1)
			{
				tmpOut.write(buffer, 0, len);
			}
			// Closed before isZipFile opens it, so ZipFile sees the complete content.
			tmpOut.close();

			// A non-zip body is the gateway's XML answer; a zip body is the file payload.
			isZipFile = isZipFile(tmpFile);
			if (!isZipFile)
				recieveXML = getDownloadedVXML(tmpFile);
			else
			{
				// Delete then create leaves an empty destination before the new content is
				// written.
				destinationFile.delete();
				if (!destinationFile.exists())
					destinationFile.createNewFile();

				// A destination ending in ".zip" gets the archive as it is; any other name gets
				// the content of the archive's first entry, e.g. "data.csv" receives the unzipped
				// data.
				localFileNameIsZipped = pathFileName.endsWith(".zip");
				if (localFileNameIsZipped)
				{
					Client.getErrorLogger().info("Moving '" + tmpFile.getAbsolutePath() + "' to '" + destinationFile.getAbsolutePath() + "'");
					copyFile(new FileInputStream(tmpFile), new FileOutputStream(destinationFile, false));
				}
				else
				{
					Client.getErrorLogger().info("Unzipping '" + tmpFile.getAbsolutePath() + "' to '" + destinationFile.getAbsolutePath() + "'");
					unzipDownloaded(tmpFile, destinationFile);
				}
			}
		}
		catch (IOException ix)
		{
			// IO failures become code 255; parser failures become code 255 "Malformed response". A
			// ResultException from unzipDownloaded is not caught and leaves download as an
			// exception.
			return new VxmlReader(255, "IO Error. " + ix.getMessage(), resultExceptionAction);
		}
		catch (SAXException e)
		{
			return new VxmlReader(255, "Malformed response: " + e.getMessage(), resultExceptionAction);
		}
		catch (ParserConfigurationException e)
		{
			return new VxmlReader(255, "Malformed response: " + e.getMessage(), resultExceptionAction);
		}
		finally
		{
			// The temporary copy is closed and deleted on every path, including failures.
			try
			{
				if (tmpOut != null)
					tmpOut.close();
			}
			catch (IOException e)
			{
			}
			if (tmpFile != null)
				try
				{
					tmpFile.delete();
				}
				catch (Throwable t)
				{
				}

			if (http != null)
				http.disconnect();
		}

		// After a zip download recieveXML is still the empty string, and for XML whose root is not
		// V_XML it is null; either is handed to VxmlReader as it is.
		return new VxmlReader(recieveXML, resultExceptionAction);
	}

	/**
	 * Copies in 512-byte chunks until read returns -1.
	 */
	private void copyFile(InputStream source, OutputStream destination) throws FileNotFoundException, IOException
	{
		byte[] b = new byte[512];
		int l;
		try
		{
			while ((l = source.read(b, 0, b.length)) != -1)
				destination.write(b, 0, l);
		}
		finally
		{
			// Both streams are closed here, also on failure, so callers pass freshly opened
			// streams and must not reuse them.
			source.close();
			destination.close();
		}
	}

	/**
	 * Parses the file as XML; if the root element is V_XML in any letter case, returns the raw
	 * text with line breaks removed, otherwise null. A body that is not XML throws SAXException.
	 */
	private String getDownloadedVXML(File file) throws SAXException, IOException, ParserConfigurationException
	{
		boolean isVxml = false;
		FileInputStream fis = null;

		try
		{
			// The response comes from the network, so DTDs and external entities are refused
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(file);
			isVxml = doc.getDocumentElement().getNodeName().equalsIgnoreCase("V_XML");

			if (isVxml)
			{
				StringBuffer sb = new StringBuffer();
				fis = new FileInputStream(file);

				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				String line = null;
				// readLine drops the line breaks. The answer is decoded as UTF-8, as the upload's
				// answer is.
				while ((line = reader.readLine()) != null)
					sb.append(line);

				reader.close();
				return sb.toString();
			}

			return null;
		}

		finally
		{
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * Writes only the first entry of the archive to the destination and returns true at once;
	 * false is reached only when the archive has no entries. Zip and IO failures are wrapped in a
	 * ResultException.
	 */
	private boolean unzipDownloaded(File zipfile, File destination) throws ResultException
	{
		ZipFile zf = null;
		try
		{

			zf = new ZipFile(zipfile);
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
			{
				ZipEntry zipentry = e.nextElement();

				Client.getDebugLogger().info("Unzipping " + zipfile.getCanonicalPath() + "#" + zipentry.getName() + " to " + destination.getCanonicalPath());
				if (zipentry != null)
				{
					copyFile(zf.getInputStream(zipentry), new FileOutputStream(destination, false));
					return true;
				}
			}
		}
		catch (ZipException zx)
		{
			throw new ResultException(null, zx);
		}
		catch (FileNotFoundException fnfx)
		{
			throw new ResultException(null, fnfx);
		}
		catch (IOException ix)
		{
			throw new ResultException(null, ix);
		}
		finally
		{
			try
			{
				zf.close();
			}
			catch (Exception ex)
			{
			}
		}

		return false;
	}

	/**
	 * Before any transfer these getters report success: SUCCESSFUL, code 0, and empty source and
	 * description.
	 */
	public ResultStatus getResultStatus()
	{
		if (vxmlReader != null)
			return this.vxmlReader.getResultStatus();

		return ResultStatus.SUCCESSFUL;
	}

	public int getResultCode()
	{
		if (vxmlReader != null)
			return this.vxmlReader.getResultCode();

		return 0;
	}

	public String getResultSource()
	{
		if (vxmlReader != null)
			return this.vxmlReader.getResultSource();

		return "";
	}

	public String getResultDescription()
	{
		if (vxmlReader != null)
			return this.vxmlReader.getResultDescription();

		return "";
	}

	/**
	 * Unlike the getters above this has no fallback, so it needs a prior upload or download; with
	 * vxmlReader still null it throws NullPointerException.
	 */
	public String getAttribute(String attributeName)
	{
		return vxmlReader.getAttribute(attributeName);
	}

	/**
	 * Affects readers built by later transfers; the stored reader keeps the action it was created
	 * with.
	 */
	public void setResultExceptionAction(ResultExceptionAction resultExceptionAction)
	{
		this.resultExceptionAction = resultExceptionAction;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		// Read when each connection is created, so a change applies from the next transfer on.
		this.timeout = timeout;
	}
}
