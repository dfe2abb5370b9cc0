package com.cyvifen.net.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a multipart/form-data request body to an HTTP connection: form fields, then the file.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";
	private String boundary;
	private HttpURLConnection http;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;

	public static String createBoundary() {
		return "===" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(Double.doubleToLongBits(Math.random())) + "===";
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/**
	 * Opens the request body of the connection, so its request properties must be set before.
	 */
	public MultipartUtility(HttpURLConnection http, String charset, String boundary) throws IOException {
		this.http = http;
		this.charset = charset;
		this.boundary = boundary;
		http.setDoOutput(true);
		outputStream = http.getOutputStream();
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Sends the stream as the file part "File" under the given file name. The stream is read to
	 * its end but not closed.
	 */
	public void addFilePart(String fileName, InputStream inputStream) throws IOException {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"File\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.flush();

		byte[] buffer = new byte[4096];
		int len;
		while ((len = inputStream.read(buffer)) != -1)
			outputStream.write(buffer, 0, len);
		outputStream.flush();

		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ends the multipart body and sends it. The response is left to the caller.
	 */
	public void flush() {
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();
	}

	/**
	 * Ends and sends the request, then returns the lines of the response.
	 * @throws IOException when the server answers with a status other than 200
	 */
	public List<String> finish() throws IOException {
		flush();

		int status = http.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
			throw new IOException("Server returned status " + status + " " + http.getResponseMessage());

		List<String> response = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), charset));
		String line;
		while ((line = reader.readLine()) != null)
			response.add(line);
		reader.close();
		return response;
	}
}
