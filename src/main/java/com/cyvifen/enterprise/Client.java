package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.LogFormatter;
import com.cyvifen.xml.VxmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The Java Enterprise Client main class.
 */
public class Client {
	
	static Logger debugLogger = null, errorLogger = null;
	
	static ClientDebugListener debugListener = new ClientDebugListener();
	
	/**
	 * Debug Listener to interpret and persist all debugging data
	 * 
	 */
	static class ClientDebugListener {
		static Transformer transformer = null;
		
		/**
		 * Constructor to initialize Debugger
		 */
		public ClientDebugListener() {
			try {
				// Created once per construction and shared through the static field. If creation
				// fails it stays null, and write() then always takes its fallback branch.
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch(Exception ex) {
				debug(Level.SEVERE, ex.getMessage());
			}
		}
		
		/**
		 * Debug the specified text to debug logger
		 * @param level log level
		 * @param message text to debug
		 */
		public void debug(Level level, String message) {
			getDebugLogger().log(level, message);
		}
		
		/**
		 * Log a Read event to debug logger
		 * @param level log level
		 * @param message text to debug
		 */
		public void read(Level level, String message) {
			write(level, message, "<< ");
		}
		
		
		/**
		 * Log a Write event to debug logger
		 * @param level log level
		 * @param message text to debug
		 */
		public void write(Level level, String message) {
			write(level, message, ">> ");
		}

		/**
		 * Masks and logs a request (">> ") or a response ("<< "). The shared transformer is not
		 * thread-safe, so asynchronous requests take turns here.
		 */
		public synchronized void write(Level level, String message, String direction) {
			// Parsing and masking happen only in debug mode.
			if (!CurrentSettings.isDebug()) return;
			
			try {
				 InputSource source = new InputSource (new StringReader(message));
				 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				 factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				 Document doc = factory.newDocumentBuilder().parse(source);           
				
				 StringWriter out = new StringWriter();
				 StreamResult xmlResult = new StreamResult(out);
				 DOMSource xmlSource = new DOMSource(getLoggableVXMLDocument(doc));
				 
				 transformer.transform(xmlSource,xmlResult);
				 String debug = out.toString();
				 out.close();
				 getDebugLogger().log(level, direction + debug);
			} catch(Exception ex) {
				// If the message is not parseable XML, or masking or transforming fails, the
				// message text is logged exactly as given.
				getDebugLogger().log(level, direction + message);
			}
		}
	}
	
	/**
	 * Get the Loggable version of the xml to protect sensitive data in logs
	 * @param vxmlDocument any XML document
	 * @return A Loggable version with sensitive data removed
	 * @throws ResultException
	 */
	public static Document getLoggableVXMLDocument(Document vxmlDocument) throws ResultException {
		// Deep clone, so masking never alters the caller's document.
		Document doc = (Document)vxmlDocument.cloneNode(true);

		try {
			XPath xp = XPathFactory.newInstance().newXPath();   

			/* Track2 */
			NodeList nodes = (NodeList)xp.evaluate("//Track2", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "Track2");
			
			/* CCNumber */
			nodes = (NodeList)xp.evaluate("//CCNumber", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "CCNumber");
			
			/* PAN */
			nodes = (NodeList)xp.evaluate("//PAN", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "PAN");
			
			/* PINBlock */
			nodes = (NodeList)xp.evaluate("//PINBlock", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "PINBlock");
			
			/* CardSecurityCode */
			nodes = (NodeList)xp.evaluate("//CardSecurityCode", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "CardSecurityCode");
			
			/* CardAddress */
			nodes = (NodeList)xp.evaluate("//CardAddress", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "CardAddress");
			
			/* CardZIPCode */
			nodes = (NodeList)xp.evaluate("//CardZIPCode", doc.getDocumentElement(), XPathConstants.NODESET);
			dotoutNode(nodes, "CardZIPCode");
			
		} catch(XPathExpressionException e) {
			throw new ResultException("Unable to convert XML Document to String : " , e);
		}
		
		return doc;
	}

	private static void dotoutNode(NodeList nodes, String tagName) {
		Node node = null;
		
		// No matches leaves the document unchanged.
		if (nodes == null || nodes.getLength() <= 0) return;
		
		for (int i=0; i<nodes.getLength(); i++) {
			node = nodes.item(i);

			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				if (node.getNodeValue() != null) node.setNodeValue(dotout(node.getNodeValue(), tagName));

			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Only direct text children of the matched element are rewritten. Other child node
				// types keep their content.
				NodeList list = node.getChildNodes();
				Node child = null;
				for (int j=0; j<list.getLength(); j++) {
					child = list.item(j);
					if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue() != null) child.setNodeValue(Client.dotout(child.getNodeValue(), tagName));
				}
			}
		}
	}

	/**
	 * Mask the given input with dots according to the specified tag name 
	 * @param input input text
	 * @param tagname context of the given input
	 * @return Masked input
	 */
	public static String dotout(String input, String tagname) {
		// Input is trimmed first, so the masked value loses surrounding whitespace. Tags other
		// than Track2, PAN and CCNumber are dotted over their whole trimmed length.
		if (tagname.equals("Track2")) return dotoutTrack2(input.trim());
		if (tagname.equals("PAN") || tagname.equals("CCNumber")) return dotoutPan(input.trim(), 0);
		return dotoutText(input.trim());
	}

	public static String dotoutPan(String s, int startPos) {
		String digits = "0123456789";
		int j = startPos;
		for (;j < s.length() && digits.indexOf(s.charAt(j)) >= 0;j++);

		// no digits
		if (j == startPos) return s;
		
		if (s.substring(j).startsWith("=") || s.substring(j).startsWith("D")) {
			// A digit run followed by '=' or 'D' is split. The number before the separator keeps 4
			// + 4 digits. The remainder, scanned from index 1 past the separator, keeps its first
			// 7 digits and dots the rest.
			return dotoutNumber(s.substring(0, j), startPos, 4, 4, true) + dotoutNumber(s.substring(j), 1, 7, 0, false);
		}

		return dotoutNumber(s, startPos, 4, 4, true);
	}
	
	public static String dotoutNumber(String s, int startPos, int leadingDigits, int trailingDigits, boolean skipLeadingZeros) {
		String digits = "0123456789";
		int j = startPos;
		for (;j < s.length() && digits.indexOf(s.charAt(j)) >= 0;j++);

		// no digits
		if (j == startPos) return s;

		// With skipLeadingZeros, zeros before the first non-zero digit stay visible and are not
		// counted among the kept leading digits. For example "00123456789012" keeps "001234".
		int i = indexOfAny(s.substring(0, j), (skipLeadingZeros ? "123456789" : "0123456789").toCharArray(), startPos);
		// Digit runs too short to leave at least one dot are returned unmasked. For the PAN
		// settings (4 + 4) that means 8 digits or fewer. With skipLeadingZeros, an all-zero run is
		// also returned as is.
		if (i < 0 || j-i < (leadingDigits + trailingDigits + 1)) return s;
		
		// Example with four digits kept at each end: "1234567890123456" becomes "1234" + 8 dots +
		// "3456". Any text after the digit run is appended unchanged, since substring(j - 0) is
		// the rest of the string.
		return s.substring(0, i+leadingDigits) + replicate('.', j-i - (leadingDigits + trailingDigits)) + s.substring(j-trailingDigits);
	}
	
	public static int indexOfAny(String s, char[] chars, int fromIndex) {
		int minIndex = -1;
		for (int i=0;i<chars.length;i++) {
			int j = s.indexOf(chars[i], fromIndex);
			// Keeps the smallest index at or after fromIndex among all the given characters, or -1
			// if none occur.
			if (j >= 0 && (j < minIndex || minIndex == -1)) minIndex = j;
		}
		return minIndex;
	}

	public static String dotoutTrack2(String s) {
		// An all-hex value is fully dotted. This includes a Track2 made only of digits, and the
		// empty string, for which isHex returns true.
		if (isHex(s))
			return dotoutText(s);
		// Scanning starts at index 1, so character 0 is never counted or masked. A leading
		// non-digit such as ';' therefore does not end the digit scan.
		return dotoutPan(s, 1);
	}
	
	public static boolean isHex(String hex) {
		for (int i=0; i<hex.length(); i++) {
			char c = hex.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) return false;
		}
		return true;
	}

	/**
	 * Mask the given text with dots
	 * @param s input text
	 * @return Masked text
	 */
	public static String dotoutText(String s) {
		// The masked text has the same length as the input, for example "123" becomes "...". Empty
		// input stays empty.
		if (s.length() == 0) return s;
		return replicate('.', s.length());
	}

	public static String replicate(char ch, int count) {
		char[] chars = new char[count];
		for (int i=0;i<count;i++)
			chars[i] = ch;
		return new String(chars);
	}

	/**
	 * Asynchronous requests currently running
	 */
	static List<ExecuteAsync> threads = Collections.synchronizedList(new ArrayList<ExecuteAsync>());
	
	/**
	 * Execute the given data on a background daemon thread
	 * @param enterprise the enterprise service
	 * @param data the data to send
	 * @param resultExceptionAction the action to handle all results for the given data
	 */
	public static void executeAsync(Enterprise enterprise, String data, ResultExceptionAction resultExceptionAction) {
		ExecuteAsync thread = new ExecuteAsync(enterprise, data, resultExceptionAction);
		// Added before start so the thread is listed for its whole run; run() removes it in its
		// finally block.
		threads.add(thread);
		// Daemon, so a pending request never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Asynchronous requester
	 *
	 */
	static class ExecuteAsync extends Thread {
		private Enterprise enterprise;
		private String data;
		ResultExceptionAction resultExceptionAction;

		ResultException exception = null;
		
		/**
		 * Constructor for Asynchronous request
		 * @param enterprise the enterprise service
		 * @param data the data to send
		 * @param resultExceptionAction the action to handle all results for the given data
		 */
		public ExecuteAsync(Enterprise enterprise, String data, ResultExceptionAction resultExceptionAction) {
			this.enterprise = enterprise;
			this.data = data;
			this.resultExceptionAction = resultExceptionAction;
		}
		
		/**
		 * Asynchronous request execution procedure
		 */
		public void run() {
			HttpURLConnection http = null;
			try {
				 http = HttpHelper.createHttpURLConnection(
						enterprise.getGateway(), 
						createGatewayPathURL(enterprise.getGateway()),
						enterprise.certificatePath,
						enterprise.keystoreFile,
						enterprise.keystorePassword,
						enterprise.certificateFile,
						enterprise.certificatePassword,
						enterprise.certificateID,
						enterprise.getTimeout(),
						enterprise.isKeepAlive());
				VxmlReader reader = execute(http, data, resultExceptionAction);
				// Every outcome, including unexpected Throwables, is passed to
				// enterprise.executed.
				enterprise.executed(reader);
 			} catch(ResultException ex) {
 				enterprise.executed(ex);
 			} catch(Throwable ex) {
 				enterprise.executed(new ResultException(null, ex)); // pass on wrapped as a ResultException
 			} finally {
 				// clean up the connection and resources
 				if (http != null) http.disconnect();
 				threads.remove(this);
 			}
		}
	}
	
    public static VxmlReader execute(HttpURLConnection http, String data, ResultExceptionAction resultExceptionAction) throws ResultException {
    	// Concurrent execute calls on the same connection object run one at a time.
    	synchronized (http) {
    		InputStream in = null;

			// UnknownHostException, SocketException and SSLException all extend IOException, so
			// their handlers must stay before the general IOException handler. Unknown host and
			// socket failures return code 2; SSL, other I/O and non-200 responses return 255.
			try {

				http.setRequestProperty("Content-type", "text/html");
        
	    		// send the data
	    		OutputStreamWriter out = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
	    		out.write(data);
	    		out.flush(); out.close();
	    		
	    		// The request is logged only after it has been written. write() masks card fields
	    		// before logging.
	    		if (CurrentSettings.isDebug()) debugListener.write(Level.INFO, data);
	    		
	    		// get response
	    		in = http.getInputStream();
    	
	    		// HttpURLConnection.getInputStream throws IOException for 4xx/5xx statuses, so
	    		// those reach the IOException handler. This check only sees other non-200 codes.
	    		if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
	    			// there is a problem so do something
	    			getErrorLogger().severe("Invalid response from gateway. [" + http.getResponseCode() + " : " + http.getResponseMessage() + "]");
	    			return new VxmlReader(255, "Invalid response from gateway. [" + http.getResponseCode() + " : " + http.getResponseMessage() + "]", resultExceptionAction);
	    		}
        
	    		// read the response
	    		ByteArrayOutputStream returned = new ByteArrayOutputStream();
	    		byte[] buffer = new byte[1024];
	    		int len = 0;
	    		while ( (len = in.read(buffer, 0, buffer.length)) != -1 ) {
	    			returned.write(buffer, 0, len);
	    		}

	    		// Decoded as UTF-8, like the request, and masked like it before logging.
	    		if (CurrentSettings.isDebug()) debugListener.read(Level.INFO, new String(returned.toByteArray(), "UTF-8"));
	    		
	    		// convert to VXML
	    		return new VxmlReader(returned.toByteArray(), resultExceptionAction);
	    		
    		} catch(UnknownHostException e) {
    			getErrorLogger().severe("Unknown host [" + e.getMessage() + "]");
    			
    			return new VxmlReader(2, "Unknown host [" + e.getMessage() + "]", resultExceptionAction);
    		} catch(SocketException e) {
    			getErrorLogger().severe("Communication error. [" + e.toString() + "]");
    			
    			return new VxmlReader(2, "Communication error. [" + e.toString() + "]", resultExceptionAction);
	    	} catch(SSLException e) {
	    			getErrorLogger().severe("Encryption error. [" + e.toString() + "]");
	    			
	    			return new VxmlReader(255, "Encryption error. [" + e.toString() + "]", resultExceptionAction);
	    	} catch(IOException e) {
	    		getErrorLogger().severe("Communication error. [" + e.toString() + "]");
	    			
	    		return new VxmlReader(255, "Communication error. [" + e.toString() + "]", resultExceptionAction);
    		} 
    	}
    }

    /**
     * Download Url for the given gateway
     */
    static Hashtable<String, URL> downloadPaths = new Hashtable<String, URL>();
	
    /**
     * Create the Download URL for given gateway setting in the client settings
     * @param gateway the name of the gateway
     * @return the download URL
     * @throws ResultException
     */
    public static synchronized URL createDownloadPathURL(String gateway) throws ResultException {
    	// URLs are cached per gateway name, so settings changed later are not picked up for that
    	// gateway.
    	if (downloadPaths.containsKey(gateway)) return downloadPaths.get(gateway);
    		String protocol = (CurrentSettings.isGatewayUseSecure(gateway) ? "https" : "http");
    		String host = CurrentSettings.getGatewayAddress(gateway);
    		// The port setting must parse as an integer. Otherwise Integer.parseInt throws
    		// NumberFormatException, which is not turned into a ResultException.
    		int port = Integer.parseInt((CurrentSettings.isGatewayUseSecure(gateway) ? CurrentSettings.getGatewayPortSecure(gateway) : CurrentSettings.getGatewayPortClear(gateway)));
    		String file = CurrentSettings.getGatewayDownloadPath(gateway);
			
			if (host == null || host.length() == 0) throw new ResultException("Gateway '" + gateway + "' not found in clientConfig file", (Throwable) null);
			
			try {
				downloadPaths.put(gateway, new URL(protocol, host, port, file));
			} catch(MalformedURLException mux) {
				throw new ResultException(null, mux);
			}
		return downloadPaths.get(gateway);
    }
    
    /**
     * Upload Url for the given gateway
     */
    static Hashtable<String, URL> uploadPaths = new Hashtable<String, URL>();
	
    /**
     * Create the Upload URL for given gateway setting in the client settings
     * @param gateway the name of the gateway
     * @return the upload URL
     * @throws ResultException
     */
    public static synchronized URL createUploadPathURL(String gateway) throws ResultException {
    	if (uploadPaths.containsKey(gateway)) return uploadPaths.get(gateway);
    		String protocol = (CurrentSettings.isGatewayUseSecure(gateway) ? "https" : "http");
    		String host = CurrentSettings.getGatewayAddress(gateway);
    		int port = Integer.parseInt((CurrentSettings.isGatewayUseSecure(gateway) ? CurrentSettings.getGatewayPortSecure(gateway) : CurrentSettings.getGatewayPortClear(gateway)));
    		String file = CurrentSettings.getGatewayUploadPath(gateway);
			
			if (host == null || host.length() == 0) throw new ResultException("Gateway '" + gateway + "' not found in clientConfig file", (Throwable) null);
			
			try {
				uploadPaths.put(gateway, new URL(protocol, host, port, file));
			} catch(MalformedURLException mux) {
				throw new ResultException(null, mux);
			}
			
			return uploadPaths.get(gateway);
    }
    
    
    /**
     * Create the URL for given gateway setting in the client settings
     * @param gateway the name of the gateway
     * @return the URL
     * @throws ResultException
     */
    public static synchronized URL createGatewayPathURL(String gateway) throws ResultException {
		// Unlike the download and upload URLs, this one is rebuilt from the settings on every
		// call.
		String protocol = (CurrentSettings.isGatewayUseSecure(gateway) ? "https" : "http");
		String host = CurrentSettings.getGatewayAddress(gateway);
		int port = Integer.parseInt((CurrentSettings.isGatewayUseSecure(gateway) ? CurrentSettings.getGatewayPortSecure(gateway) : CurrentSettings.getGatewayPortClear(gateway)));
		String file = CurrentSettings.getGatewayPath(gateway);

		if (host == null || host.length() == 0) throw new ResultException("Gateway '" + gateway + "' not found in clientConfig file", (Throwable) null);
		
		try {
			return new URL(protocol, host, port, file);
		} catch(MalformedURLException mux) {
			throw new ResultException(null, mux);
		}
    }
    
    /**
     * Get the client debug logger
     * @return the logger initialized for debugging to file or socket
     */
    public static Logger getDebugLogger() {
    	if (debugLogger == null) {
    		LogFormatter lf = new LogFormatter();
    		FileHandler fh = null;
    		
    		try {
		    	debugLogger = Logger.getAnonymousLogger();
		    	// Records go only to the handlers added here, not to the root logger. With debug
		    	// off there are no handlers, so messages are dropped.
		    	debugLogger.setUseParentHandlers(false);

		    	// only setup debug logger if desired
		    	if (CurrentSettings.isDebug()) {
					// console handler
					if (CurrentSettings.isDebugConsole()) {
						ConsoleHandler console = new ConsoleHandler();
						console.setFormatter(lf);
						debugLogger.addHandler(console);
					}
					
					
					// file handler
					String debugFile = CurrentSettings.getDebugFile();
					if (debugFile != null && debugFile.length() > 0) { 
						
						// attempt to create parent directories first
						try { new File(debugFile).getAbsoluteFile().getParentFile().mkdirs(); } catch(Exception ex) {}

						fh = new FileHandler(debugFile, true);
						fh.setFormatter(lf);
						debugLogger.addHandler(fh);
					}
				
					// socket handler
					String host = CurrentSettings.getDebugSocketAddress();
					int port = CurrentSettings.getDebugSocketPort();
					// An empty host or a negative port disables socket output.
					if (host != null && host.length() > 0 && port > -1) {
						try {
							SocketHandler sh = new SocketHandler(host, port);
							sh.setFormatter(lf);
							debugLogger.addHandler(sh);
						} catch(IOException ex) {
							// Caught by the outer handler below. Handlers added before the failure
							// stay attached.
							throw new ResultException("Error debugging to socket '" + host +":" + port + "'. ", ex);
						}
					}
				}
	    	} catch(Exception ex) {
	    		// Skipped when console debugging is on, so that lines are not printed twice.
	    		if (!CurrentSettings.isDebugConsole()) {
		    		// setup normal stream handler
		    		ConsoleHandler console = new ConsoleHandler();
		    		console.setFormatter(lf);
		    		debugLogger.addHandler(console);
	    		}
	    		
	    		debugLogger.warning("Error initializing Debug Logger. " + ex.getMessage());
	    	}
    	}
    	
    	return debugLogger;
    }
    
    
    /**
     * Get the client error logger
     * @return the logger initialized for logging to file
     */
    public static Logger getErrorLogger() {
    	
    	if (errorLogger == null) {
	    	try {
		    	errorLogger = Logger.getAnonymousLogger();
		    	errorLogger.setUseParentHandlers(false);
			
				// Rotating, appending log: at most 512000 bytes per file across 5 files, about 2.5
				// MB in total.
				FileHandler fh = new FileHandler(CurrentSettings.getErrorFile(), 512000, 5, true);
				errorLogger.addHandler(fh);
	    	} catch(Exception ex) { 
	    		// If the error file cannot be opened, errors go to the console handler
	    		// (System.err).
	    		errorLogger.addHandler(new ConsoleHandler()); // setup normal stream handler
	    		errorLogger.severe("Error initializing Error Logger. " + ex.getMessage());
	    	}
    	}
    	
    	return errorLogger;
    }
    
	/**
	 * Create a new file and its directories
	 * @param file the target file to create
	 * @return boolean indicating the success of the file creation
	 * @throws IOException
	 */
	public static boolean createFile(File file) throws IOException {
		boolean opResult; // to indicate the success of the file creation
		
		// attempt to create the file's directories
		File parent = file.getCanonicalFile().getParentFile();
		// mkdirs returns false when the directory already exists, hence the isDirectory check.
		opResult = parent.mkdirs() || parent.isDirectory();
		if (!opResult) return opResult;
		
		// otherwise create the file
		// NOTE: this method still returns false if the file already exists
		opResult = file.createNewFile();
		return opResult;
	}
}
