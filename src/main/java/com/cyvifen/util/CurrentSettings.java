/*
 * Loads, caches and edits an XML settings file that holds global defaults, a debug section and one
 * block per named gateway. Every read goes through getDocument, which parses the file once and
 * keeps the DOM in a static field until the file's modification time changes. If no file exists,
 * one is built from an older install location or from built-in defaults, then written out. Public
 * getters run XPath queries against that shared DOM and fall back to defaults. Setters change the
 * DOM in place and rewrite the whole file only when the stored value differs.
 */
package com.cyvifen.util;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Convenient helper object for interacting with the XML config file. The
 * location of the file can be set via the cyviFenClient_Home option. <br>
 * If not set, the folder where the application was launched will be assumed.
 */
public class CurrentSettings {

	public final static String CLIENT_VERSION = "4.0.1";
    /**
     * Resolved once, when the class is initialised, so later changes to the environment variable
     * or system property are not seen until the JVM restarts.
     */
    private static final File CLIENT_HOME = new File(getClientHome());
    private static final File CONFIG_FILE = new File(CLIENT_HOME, "cyviFenClient.config");
    private static final File LOG_PATH = new File(CLIENT_HOME, "logs");

    /**
     * Static fields are initialised in textual order, so LS and ERROR_FILE must stay above
     * DEFAULT_CONFIG_FILE_CONTENTS, which reads both of them while it is built.
     */
    private static final String LS = System.getProperty("line.separator");
    /**
     * Only the file name of this path goes into the default config; getErrorFile places a bare
     * name like that under LOG_PATH.
     */
    private static final File ERROR_FILE = new File(LOG_PATH, "cyviFenClientErrors.txt");
    /**
     * Used only when neither the current nor the older config file exists; readConfigFile parses
     * this text and saves it as the new config file.
     */
    private static final String DEFAULT_CONFIG_FILE_CONTENTS =
	new StringBuilder("<XML>").append(LS)
	.append("	<GATEWAYS>").append(LS)
	.append("		<DEFAULTS>").append(LS)
	.append("			<VERSION>2.0</VERSION>").append(LS)
	.append("			<TIMEOUT>60</TIMEOUT>").append(LS)
	.append("			<FILETRANSFERTIMEOUT>120</FILETRANSFERTIMEOUT>").append(LS)
	.append("			<ERRORFILE>").append(ERROR_FILE.getName()).append("</ERRORFILE>").append(LS)
	.append("			<DEFAULTGATEWAY></DEFAULTGATEWAY>").append(LS)
	.append("		</DEFAULTS>").append(LS)
	.append("		<GATEWAY Name='nedbank'>").append(LS)
	.append("			<CLIENTAUTHENTICATION>no</CLIENTAUTHENTICATION>").append(LS)
	.append("			<CERTIFICATESOURCE>file</CERTIFICATESOURCE>").append(LS)
	.append("			<CERTIFICATEPATH></CERTIFICATEPATH>").append(LS)
	.append("			<KEYSTOREFILE></KEYSTOREFILE>").append(LS)
	.append("			<KEYSTOREPASSWORD></KEYSTOREPASSWORD>").append(LS)
	.append("			<CERTIFICATEFILE></CERTIFICATEFILE>").append(LS)
	.append("			<CERTIFICATEPASSWORD></CERTIFICATEPASSWORD>").append(LS)
	.append("			<ADDRESS>portal.gateway-a.example</ADDRESS>").append(LS)
	.append("			<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
	.append("			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
	.append("		</GATEWAY>").append(LS)
	.append("		<GATEWAY Name='host'>").append(LS)
	.append("			<CLIENTAUTHENTICATION>no</CLIENTAUTHENTICATION>").append(LS)
	.append("			<CERTIFICATESOURCE>file</CERTIFICATESOURCE>").append(LS)
	.append("			<CERTIFICATEPATH></CERTIFICATEPATH>").append(LS)
	.append("			<KEYSTOREFILE></KEYSTOREFILE>").append(LS)
	.append("			<KEYSTOREPASSWORD></KEYSTOREPASSWORD>").append(LS)
	.append("			<CERTIFICATEFILE></CERTIFICATEFILE>").append(LS)
	.append("			<CERTIFICATEPASSWORD></CERTIFICATEPASSWORD>").append(LS)
	.append("			<ADDRESS>portal.gateway-b.example</ADDRESS>").append(LS)
	.append("			<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
	.append("			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
	.append("		</GATEWAY>").append(LS)
	.append("		<GATEWAY Name='iveriqa'>").append(LS)
	.append("			<CLIENTAUTHENTICATION>no</CLIENTAUTHENTICATION>").append(LS)
	.append("			<CERTIFICATESOURCE>file</CERTIFICATESOURCE>").append(LS)
	.append("			<CERTIFICATEPATH></CERTIFICATEPATH>").append(LS)
	.append("			<KEYSTOREFILE></KEYSTOREFILE>").append(LS)
	.append("			<KEYSTOREPASSWORD></KEYSTOREPASSWORD>").append(LS)
	.append("			<CERTIFICATEFILE></CERTIFICATEFILE>").append(LS)
	.append("			<CERTIFICATEPASSWORD></CERTIFICATEPASSWORD>").append(LS)
	.append("			<ADDRESS>portal.gateway-c.example</ADDRESS>").append(LS)
	.append("			<PATH>/cyviFenGateway/Gateway.aspx</PATH>").append(LS)
	.append("			<DEFAULTCERTIFICATEID></DEFAULTCERTIFICATEID>").append(LS)
	.append("		</GATEWAY>").append(LS)
	.append("	</GATEWAYS>").append(LS)
	.append("</XML>").toString();

    /**
     * Shared DOM for all accessors, guarded by the class lock that the synchronized static methods
     * take; setters change it in place before saving it.
     */
    private static Document XML_DOCUMENT = null;
    /**
     * Modification time of CONFIG_FILE recorded after the last read or first save; saveConfigFile
     * does not refresh it, so getDocument compares the disk against this stored value.
     */
    private static long configFileLastModified = 0;

    /**
     * Called during static initialisation to build CLIENT_HOME, and again by the certificate-path
     * methods as their default folder.
     */
    public static String getClientHome() {
	String clientHome = System.getenv("cyviFenClient_Home");
	// A system property of the same name takes precedence over the environment variable; when the
	// property is absent the environment value is kept.
	clientHome = System.getProperty("cyviFenClient_Home", clientHome);

	//fall back to the working directory
	if (clientHome == null || clientHome.trim().equals("")) clientHome = System.getProperty("user.dir");
			
	return clientHome;
    }

    /**
     * Read xml ({@link Document}) from the config file. This uses a cached
     * version if it has already been read.
     *
     * @return Document object which contains all values.
     * @throws ResultException
     */
    private static Document getDocument()
    		throws ResultException {
    	// Re-parses on first use and whenever isConfigFileChanged reports a missing file or a
    	// different timestamp; otherwise the cached DOM is returned as is.
    	if (XML_DOCUMENT == null || isConfigFileChanged()) {
    		// The folders are created before the read because readConfigFile may write a new
    		// config file into CLIENT_HOME.
    		CLIENT_HOME.mkdirs();
    		LOG_PATH.mkdirs();
    		XML_DOCUMENT = readConfigFile();
    	}

    	return XML_DOCUMENT;
    }

    /**
     * Returns false only when the file exists and its timestamp equals the recorded one; a deleted
     * file counts as changed, so the next read recreates it.
     */
    private static boolean isConfigFileChanged() {
		if (CONFIG_FILE != null && CONFIG_FILE.exists()
				&& CONFIG_FILE.lastModified() == configFileLastModified) {
			return false;
		}
		return true;
	}

    /**
     * Creates a document builder that does not resolve external entities.
     */
    private static DocumentBuilder newDocumentBuilder()
    		throws ParserConfigurationException {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// These calls turn off external general entities, external parameter entities and external
    	// DTD loading, and entity-reference expansion is disabled as well, so parsing reads only
    	// the file's own content.
    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	factory.setExpandEntityReferences(false);
    	return factory.newDocumentBuilder();
    }

    /**
     * Reads the xml config file.
     *
     * @return Basic {@link Document} contents.
     * @throws ResultException
     */
    private static Document readConfigFile()
    		throws ResultException {
    	Document doc = null;
    	BufferedReader reader = null;

    	try {
    		// There are three sources, in order: the current file (left unchanged on disk), the
    		// file at the older location (migrated, then saved), and the built-in defaults
    		// (saved).
    		if (CONFIG_FILE.exists()) {
    			reader = new BufferedReader(new InputStreamReader(
    					new FileInputStream(CONFIG_FILE)));

    			// Drops any leading characters before the first '<', such as a byte-order mark,
    			// because the parser would reject them.
    			skipBOM(reader);

    			InputSource source = new InputSource(reader);
    			doc = newDocumentBuilder()
    					.parse(source);

    			reader.close();
    		} else {
    			// Try to copy from former location
    			File OLD_CONFIG = new File(System.getProperty("java.home")
    					+ File.separator + "lib" + File.separator + "cyvifen");
    			// The older location is a folder under the running JRE's lib directory; this file
    			// is parsed without the BOM skip.
    			File oldConfigFile = new File(OLD_CONFIG, "cyviFenClient.config");
    			if (oldConfigFile.exists()) {
    				reader = new BufferedReader(new InputStreamReader(
    						new FileInputStream(oldConfigFile)));

    				InputSource source = new InputSource(reader);
    				doc = newDocumentBuilder().parse(source);

    				// Updates the older layout in place before it is saved to the new location
    				// (see updateXml).
    				updateXml(doc, doc.getDocumentElement());

    				reader.close();
    			} else {
    				// Parses the built-in default text with a plain factory.
    				InputSource source = new InputSource(new StringReader(DEFAULT_CONFIG_FILE_CONTENTS));
    				doc = DocumentBuilderFactory.newInstance()
    						.newDocumentBuilder().parse(source);
    			}
    			// Writes the migrated or default DOM so that the next run finds CONFIG_FILE and
    			// takes the first branch.
    			saveConfigFile(doc);
    		}
    		// Recorded only after a successful read or save, so the cached DOM and this timestamp
    		// stay in step.
    		configFileLastModified = CONFIG_FILE.lastModified();
    	} catch (SAXException e) {
    		// Each parser, I/O and factory failure is wrapped in ResultException with no message;
    		// getDocument leaves XML_DOCUMENT unchanged in that case.
    		throw new ResultException(null, e);
    	} catch (IOException e) {
    		throw new ResultException(null, e);
    	} catch (ParserConfigurationException e) {
    		throw new ResultException(null, e);
    	} catch (FactoryConfigurationError e) {
    		throw new ResultException(null, e);
    	} finally {
    		try {
    			// Closing a second time after the explicit close is harmless; errors here are
    			// swallowed so that they cannot hide an exception from the try block.
    			if (reader != null) reader.close();
    		} catch (Exception e) {
    			// we must continue
    		}
    	}

    	return doc;
    }

    /**
     * Skip extraneous characters before the document body begins. It finds the
     * position of the first tag and skips all bytes before that position.
     *
     * @param stream
     * @throws IOException
     */
    private static void skipBOM(Reader stream)
    		throws IOException {
    	//skips up to 4 characters from the start of the stream;
    	//if it encounters a '<' character, it will skip the characters up to that
    	int maxmark = 4;
    	// Holds how many characters to skip; it stays 0 when no '<' appears within the first
    	// maxmark characters, so then nothing is consumed.
    	int mark = 0;
    	int i, b = 0;

    	// Without mark support the reader cannot rewind, so the stream is left untouched; callers
    	// pass a BufferedReader, which supports mark.
    	if (!stream.markSupported()) return;

    	// The read-ahead limit matches the loop bound, so reset stays valid after at most maxmark
    	// reads.
    	stream.mark(maxmark);

    	for (i = 0; i < maxmark && (b = stream.read()) != -1; i++) {
    		// Compares the low byte of each character. For example, a leading U+FEFF followed by
    		// '<' gives mark = 1, so exactly one character is skipped after reset.
    		if ((char) (b & 0xff) == '<') {
    			mark = i;
    			break;
    		}
    	}

    	// Rewinds to the start and then consumes only the prefix, so the '<' itself remains for
    	// the parser.
    	stream.reset();
    	for (i = 0; i < mark; i++) {
    		stream.read();
    	}
    }

    /**
     * Migrates a config read from the older location. It walks the element tree depth-first, adds
     * an empty DEFAULTGATEWAY under DEFAULTS if there is none, forces VERSION to 2.0 and every
     * PATH to the gateway default, and renames a legacy gateway name attribute.
     */
    private static void updateXml(Document doc, Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			
			if (node.getNodeName().equals("DEFAULTS")) {
				//is DEFAULTGATEWAY missing?
				Node n = node.getFirstChild();
				// Every direct child is scanned, so a DEFAULTGATEWAY at any position, or more than
				// one, stops the insert.
				boolean createDefaultGateway = true;
				while (n != null) {
					if (n.getNodeName().equals("DEFAULTGATEWAY")) {
						createDefaultGateway = false;
					}
					n = n.getNextSibling();
				}
				if (createDefaultGateway) {
					Element elementDefaultGateway = doc.createElement("DEFAULTGATEWAY");
					// The empty text child gives setNodeValue an existing text node to overwrite
					// later.
					elementDefaultGateway.appendChild(doc.createTextNode(""));
					node.appendChild(elementDefaultGateway);
				}
			} else if (node.getNodeName().equals("VERSION")) {
				setNodeValue(node, "2.0");
			} else if (node.getNodeName().equals("GATEWAY")) {
				// Only the Name attribute is changed; the gateway's child elements are kept as
				// they are.
				Node name = node.getAttributes().getNamedItem("Name");
				if (name != null && name.getNodeValue().equals("nedcor")) {
					name.setNodeValue("nedbank");
				}
			} else if (node.getNodeName().equals("PATH")) {
				setNodeValue(node, "/cyviFenGateway/Gateway.aspx");
			}
			
			// transform the children as well
			node = node.getFirstChild();
			// Recursion runs after the node's own update, so children added above, such as the new
			// DEFAULTGATEWAY, are also visited.
			while (node != null) {
				updateXml(doc, node);
				node = node.getNextSibling();
			}
		}
	}

	/**
	 * Overwrites CONFIG_FILE with the whole DOM, indented; FileWriter uses the platform's default
	 * character encoding.
	 */
	private static void saveConfigFile(Document doc)
    		throws ResultException {
    	FileWriter writer = null;

    	try {
    		writer = new FileWriter(CONFIG_FILE, false);

    		TransformerFactory transformerFactory = TransformerFactory.newInstance();
    		Transformer transformer = transformerFactory.newTransformer();
    		// Indentation only adds whitespace text between elements; getNodeText skips non-text
    		// children, and getXPath trims the values it returns.
    		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    		transformer.setOutputProperty(OutputKeys.METHOD, "xml");

    		Source input = new DOMSource(doc);
    		Result output = new StreamResult(writer);

    		transformer.transform(input, output);

    		writer.flush();
    		writer.close();
    	} catch (Exception ex) {
    		throw new ResultException("Error saving config file", ex);
    	} finally {
    		try {
    			if (writer != null) writer.close();
    		} catch (Exception e) {
    			// we must continue
    		}
    	}
    }

    /**
     * Returns _default when the node is absent or has no text child, otherwise the trimmed text.
     * For example, the default empty <DEFAULTGATEWAY></DEFAULTGATEWAY> has no child text node, so
     * the caller gets _default.
     */
    private static String getXPath(Document doc, String xpath, String _default)
    		throws ResultException {
    	try {
    		Node n = getNode(doc, xpath);
    		if (n == null) return _default;

    		String val = getNodeText(n);

    		if (val == null) return _default;

    		return val.trim(); //remove any mistaken spaces from the value
    	} catch (ResultException x) {
    		throw x;
    	} catch (NullPointerException npx) {
    		// A null document, for example after a failed read, shows up here; the method logs it
    		// and falls back to the default instead of failing.
    		Client.getErrorLogger().severe("Config file not found. " + npx.getMessage());
    		return _default;
    	}
    }

    /**
     * Evaluates relative to the root element and returns the first match in document order, or
     * null when nothing matches.
     */
    private static Node getNode(Document doc, String xpath)
    		throws ResultException {
    	try {
    		XPath xp = XPathFactory.newInstance().newXPath();
    		return (Node) xp.evaluate(xpath, doc.getDocumentElement(),
    				XPathConstants.NODE);
    	} catch (XPathExpressionException ex) {
    		throw new ResultException(null, ex);
    	}
    }

    public static String getConfigFilePath() {
    	return CONFIG_FILE.getAbsolutePath();
    }

    /**
     * Gets a list of all gateways described in the config file.
     *
     * @return Array of gateways currently defined in the config file. An empty
     * list if none were defined.
     * @throws ResultException
     */
    public synchronized static String[] getAvailibleGateways()
    		throws ResultException {
    	// Names are collected in document order. A GATEWAY without a Name attribute is excluded by
    	// the predicate, while an empty Name still gives an empty entry.
    	Vector<String> returned = new Vector<String>();

    	try {
    		XPath xp = XPathFactory.newInstance().newXPath();

    		NodeList list = (NodeList) xp.evaluate(
    				"//GATEWAYS/GATEWAY[@Name]",
    				getDocument().getDocumentElement(),
    				XPathConstants.NODESET);

    		for (int i = 0; i < list.getLength(); i++) {
    			Node node = list.item(i);
    			returned.add(getNodeText(node.getAttributes().getNamedItem("Name")));
    		}
    	} catch (Exception ex) {
    		throw new ResultException("Error retrieving gateway list from the config file", ex);
    	}

    	// Returns an empty array, not null, when no gateway is defined.
    	return returned.toArray(new String[0]);
    }

    /**
     * Any version other than exactly "1.0" counts as version 2, including a missing VERSION
     * element, which defaults to "2.0".
     */
    public static boolean isVXML2() {
		return !getVxmlVersion().equals("1.0");
	}

    /**
     * Gets proxyHost description from the config file.
     *
     * @return String proxyHost.
     * @throws ResultException
     */
    public synchronized static String getProxyHost()
    		throws ResultException {
    	try {
    		// Null default: a missing PROXY_HOST yields null rather than an empty string, so
    		// callers can tell that no proxy is configured.
    		return getXPath(getDocument(), "//DEFAULTS/PROXY_HOST", null);
    	} catch (ResultException ex) {
    		Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_HOST value.");
    		// Logs the warning and rethrows, unlike the username and password getters, which
    		// swallow the error and return "".
    		throw ex;
    	}
    }

    /**
     * Gets proxyPort description from the config file.
     *
     * @return String proxyPort.
     * @throws ResultException
     */
    public synchronized static String getProxyPort()
    		throws ResultException {
    	try {
    		return getXPath(getDocument(), "//DEFAULTS/PROXY_PORT", null);
    	} catch (ResultException ex) {
    		Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PORT value.");
    		throw ex;
    	}
    }

    /**
     * Gets proxyUsername description from the config file.
     *
     * @return String username.
     */
    public synchronized static String getProxyUsername() {
    	try {
    		// An empty-string default, so a missing credential never comes back as null.
    		return getXPath(getDocument(), "//DEFAULTS/PROXY_USERNAME", "");
    	} catch (ResultException ex) {
    		Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_USERNAME value.");
    		return "";
    	}
    }

    /**
     * Gets proxyPassword description from the config file.
     *
     * @return String password.
     */
    public synchronized static String getProxyPassword() {
    	try {
    		return getXPath(getDocument(), "//DEFAULTS/PROXY_PASSWORD", "");
    	} catch (ResultException ex) {
    		Client.getErrorLogger().warning("Config file error: Unable to retrieve DEFAULTS/PROXY_PASSWORD value.");
    		return "";
    	}
    }

    /**
     * Entry point for callers that have no DOM yet; the overload reads the document only if it
     * needs the default gateway.
     */
    public static String getGateway(final String gateway) {
    	return getGateway(null, gateway);
    }

    /**
     * Normalises a gateway name. A blank name becomes the configured DEFAULTGATEWAY, a given name
     * is trimmed, and the legacy gateway name is mapped to its current form. Passing doc lets a
     * caller that already holds the DOM avoid a second lookup.
     */
    private synchronized static String getGateway(Document doc, String gateway) {
    	try {
    		// The gateway argument takes precedence; the config is consulted only when no name is
    		// given.
    		if (gateway == null || gateway.trim().length() == 0) {
    			if (doc == null) doc = getDocument();
    			gateway = getXPath(doc, "//DEFAULTS/DEFAULTGATEWAY", "").trim();
    			// Null means that no gateway was given and no default is set, and every
    			// per-gateway accessor treats null as "return early".
    			if (gateway.length() == 0) {    				
    				// only return null if there is no default gateway set
    				return null;
    			}
    		} else {
    			gateway = gateway.trim();
    		}
    		
    		//Backward compatibility: renamed 'nedcor' to 'nedbank'
    		if (gateway.equals("nedcor")) gateway = "nedbank";
    	} catch (ResultException ex) {
    		// A failed config read is logged and reported as null, the same result as "no
    		// default".
    		Client.getErrorLogger().severe("Error retrieving default gateway. " + ex.getMessage());
    		return null;
    	}
    	return gateway;
    }

    /**
     * Makes the given gateway the default. Blank input is ignored, and the name must match an
     * existing GATEWAY element; any ResultException is logged rather than thrown.
     */
    public synchronized static void setGateway(String gateway) {
    	try {
    		if (gateway == null || gateway.trim().length() == 0) return;

    		Document doc = getDocument();
    		// Normalising first means the legacy name is stored in its renamed form.
    		gateway = getGateway(doc, gateway);

    		Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    		// The name is checked against a GATEWAY element before it becomes the default, so
    		// DEFAULTGATEWAY only ever names a defined gateway.
    		if (n == null) {
    			throw new ResultException("GATEWAY \""+ gateway +"\" not found", (Throwable) null);
    		}

    		// Compares with the current default so that the file is rewritten only when the value
    		// actually changes.
    		if (!gateway.equals(getGateway(doc, null))) {
    			n = getNode(doc, "//DEFAULTS/DEFAULTGATEWAY");
    			// An older file without DEFAULTGATEWAY gets the element created under DEFAULTS.
    			if (n == null) {
    				n = getNode(doc, "//DEFAULTS");
    				n = n.appendChild(doc.createElement("DEFAULTGATEWAY"));
    			}
    			setNodeValue(n, gateway);
    			saveConfigFile(doc);
    		}
    	} catch (ResultException ex) {
    		Client.getErrorLogger().severe("Error setting default gateway. " + ex.getMessage());
    	}
    }

    /**
     * Same lookup as getCertificateGuid, but returns "" instead of null when no ID is found.
     */
    public static String getCertificateID(String gateway, String certificateID) {
    	Guid certGuid = getCertificateGuid(gateway, certificateID);
    	return certGuid == null ? "" : certGuid.toString();
    }

    /**
     * A non-blank certificateID is parsed directly; a blank one is replaced by the gateway's
     * DEFAULTCERTIFICATEID. The result is null when no gateway resolves, when the parsed value
     * reports isNull, or when any exception occurs.
     */
    public synchronized static Guid getCertificateGuid(String gateway, String certificateID) {
    	Guid certGuid = null;
    	try {
    		if (certificateID == null || certificateID.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;

    			// A missing element gives "", which then goes through Guid.fromString like any
    			// other value.
    			certificateID = getXPath(doc, "//GATEWAY[@Name='" + gateway + "']/DEFAULTCERTIFICATEID", "");
    		}
    		
    		if (!(certGuid = Guid.fromString(certificateID)).isNull()) {
    			return certGuid;
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error retrieving default certificate ID for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    	return null;
    }

    /**
     * Stores a default certificate ID for a gateway. Every exception, including a missing gateway,
     * is logged and not thrown.
     */
    public synchronized static void setCertificateID(String gateway, String certificateID) {
    	try {
    		// Passing the input through Guid.fromString and back stores the Guid's own text form;
    		// if that text is empty, the method returns without writing anything.
    		certificateID = Guid.fromString(certificateID).toString();
    		if (certificateID.length() == 0) return;

    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		// getCertificateID with a null ID returns the gateway's current default, so an
    		// unchanged value causes no save.
    		if (!certificateID.equals(getCertificateID(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='"+ gateway +"']/DEFAULTCERTIFICATEID");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='"+ gateway +"']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \""+ gateway +"\" not found", (Throwable) null);
    				}
    				// If the gateway has no DEFAULTCERTIFICATEID element yet, one is appended;
    				// setNodeValue then gives it a text child.
    				n = n.appendChild(doc.createElement("DEFAULTCERTIFICATEID"));
    			}
    			setNodeValue(n, certificateID);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting default certificate ID for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * Returns the cached track2 key for a gateway and mode only if it was stored today, otherwise
     * null. Callers treat null as "fetch a fresh key".
     */
    private synchronized static String getConfigTrack2SessionKey(String gateway, String mode) {
    	String key = null;
    	try {
    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return null;

    		// The upper-cased mode is the prefix of the container element name, so mode "pin"
    		// reads PINTRACK2SESSIONDATA.
    		mode = mode.toUpperCase();
    		key = getXPath(doc, "//GATEWAY[@Name='"+ gateway +"']/"+ mode +"TRACK2SESSIONDATA/KEY", "").trim();
    		if (key.length() == 0) return null;

    		String date = getXPath(doc, "//GATEWAY[@Name='"+ gateway +"']/"+ mode +"TRACK2SESSIONDATA/DATE", "").trim();
    		// Timestamp.toString starts with yyyy-mm-dd, so the three substrings below give the
    		// date as eight digits in yyyymmdd form.
    		String now = new Timestamp(System.currentTimeMillis()).toString();

    		// A key stored on an earlier day fails this comparison and is treated as expired.
    		if (date.equals(now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10))) {
    			return key;
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error retrieving "+ mode.toLowerCase() +" track2 session data for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    	return null;
    }

    /**
     * Writes the key and today's date under the gateway's mode-specific container, creating the
     * container, KEY and DATE elements as needed, then saves. Errors are logged and not thrown.
     */
    private synchronized static void setConfigTrack2SessionKey(String gateway, String mode, String key) {
		try {
			mode = mode.toUpperCase();
	
			Document doc = getDocument();
	
			// The gateway is used as given, not normalised; getTrack2SessionKey passes a name
			// already resolved by getGateway.
			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + mode
					+ "TRACK2SESSIONDATA");
			if (n == null) {
				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
				if (n == null) {
					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
				}
				// n always ends up pointing at the container, so new KEY and DATE elements go
				// inside it and not under GATEWAY.
				n = n.appendChild(doc.createElement(mode + "TRACK2SESSIONDATA"));
			}
	
			Node sn = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + mode
					+ "TRACK2SESSIONDATA/KEY");
			if (sn == null) {
				sn = n.appendChild(doc.createElement("KEY"));
			}
			setNodeValue(sn, key);
	
			sn = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/" + mode
					+ "TRACK2SESSIONDATA/DATE");
			if (sn == null) {
				sn = n.appendChild(doc.createElement("DATE"));
			}
			String now = new Timestamp(System.currentTimeMillis()).toString();
			// Written in the same yyyymmdd form that getConfigTrack2SessionKey compares against.
			setNodeValue(sn, now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10));
	
			saveConfigFile(doc);
		} catch (Exception ex) {
			Client.getErrorLogger().severe(
					"Error setting " + mode.toLowerCase()
							+ " track2 session data for gateway \"" + gateway
							+ "\". " + ex.getMessage());
		}
	}

    /**
     * Returns a track2 key as two tag values joined by ':'. A key cached today is returned
     * directly; otherwise one is requested through Enterprise and then cached. This method is not
     * synchronized, so two threads can each make the request, and the later save wins.
     */
    public static String getTrack2SessionKey(String gateway, String mode)
    		throws ResultException {
    	gateway = getGateway(gateway);
    	// Resolving the gateway first ensures that the cache lookup and the request use the same
    	// normalised name.
    	if (gateway == null) {
    		Client.getErrorLogger().severe("Gateway not set and no default gateway specified.");
    		throw new ResultException("Gateway not set and no default gateway specified.", (Throwable) null);    	
    	}

    	String key = getConfigTrack2SessionKey(gateway, mode);
    	if (key != null) return key;

    	Enterprise e_cyviFen = new Enterprise();
    	// This setting is applied before execute; judging by its name, an unsuccessful response
    	// should then surface as a ResultException.
    	e_cyviFen.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);
    	e_cyviFen.setGateway(gateway);
    	// Passing "" makes getCertificateID use the gateway's configured default certificate; if
    	// none is set, it yields "".
    	String certificateID = getCertificateID(gateway, "");
    	e_cyviFen.setCertificateID(certificateID);
    	// The steps run in order: prepare, then closeElement, then execute, and only then getTag.
    	// The mode argument given to prepare is the same one that selects the cache element.
    	e_cyviFen.prepare("Security", "GetTrack2SessionKey",
    			null, mode);
    	e_cyviFen.closeElement();
    	e_cyviFen.execute();
    	// The stored value is exactly this combined string, so a cached key has the same format as
    	// a freshly fetched one.
    	key = e_cyviFen.getTag("Track2SessionKey") + ":" + e_cyviFen.getTag("MACTrack2SessionKey");
    	// Caching failures are only logged, so the fetched key is still returned even when saving
    	// fails.
    	setConfigTrack2SessionKey(gateway, mode, key);

    	return key;
    }

    /**
     * A non-blank authentication argument is returned unchanged as a caller override. Otherwise
     * the gateway's CLIENTAUTHENTICATION is read, defaulting to "no". Errors are logged, and null
     * is returned.
     */
    public synchronized static String getClientAuthentication(String gateway, String authentication)
    		throws ResultException {
    	try {
    		if (authentication == null || authentication.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;

    			authentication = getXPath(getDocument(),
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/CLIENTAUTHENTICATION", "no");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving client authentication for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return authentication;
    }

    /**
     * Follows the same setter pattern as the others: resolve the gateway, compare with the stored
     * value, create the element if it is missing, write, then save only if the value changed. An
     * empty value is ignored; a null value ends in the catch and is logged.
     */
    public synchronized static void setClientAuthentication(String gateway, String authentication) {
    	try {
    		if (authentication.length() == 0) return;

    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		// Passing null forces the getter to read the stored value rather than echo the
    		// argument back.
    		if (!authentication.equals(getClientAuthentication(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/CLIENTAUTHENTICATION");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("CLIENTAUTHENTICATION"));
    			}
    			setNodeValue(n, authentication);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting client athentication for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * Same override rule as getClientAuthentication; a missing CERTIFICATESOURCE yields "".
     */
    public synchronized static String getCertificateSource(String gateway, String source)
    		throws ResultException {
    	try {
    		if (source == null || source.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;

    			source = getXPath(getDocument(),
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/CERTIFICATESOURCE", "");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving certificate source for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return source;
    }

    /**
     * Empty input is ignored, so an existing certificate source cannot be cleared through this
     * method.
     */
    public synchronized static void setCertificateSource(String gateway, String source) {
    	try {
    		if (source.length() == 0) return;

    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		if (!source.equals(getCertificateSource(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/CERTIFICATESOURCE");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("CERTIFICATESOURCE"));
    			}
    			setNodeValue(n, source);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting certificate source for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * A given path wins; otherwise CERTIFICATEPATH is used, and CLIENT_HOME's folder is the
     * default when the element is missing.
     */
    public synchronized static String getCertificatePath(String gateway, String path)
    		throws ResultException {
    	try {
    		if (path == null || path.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			// The default applies only when the element is absent. An empty
    			// <CERTIFICATEPATH></CERTIFICATEPATH> has no text child, so it also falls back to
    			// the client home.
    			if (gateway == null) return null;

    			//Note: although "path" says it's a file path, it's only a folder path
    			path = getXPath(getDocument(), 
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/CERTIFICATEPATH",
    					CurrentSettings.getClientHome());
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving certificate path for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return path;
    }

    /**
     * Unlike the other setters, a blank path is not ignored; it is replaced by the client home
     * folder before the comparison.
     */
    public synchronized static void setCertificatePath(String gateway, String path) {
    	try {
    		if (path == null || path.trim().length() == 0) {
    			path = getClientHome();
    		}

    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		// A stored empty element already reads back as the client home, so setting the client
    		// home on such a file causes no save.
    		if (!path.equals(getCertificatePath(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/CERTIFICATEPATH");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("CERTIFICATEPATH"));
    			}
    			setNodeValue(n, path);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting certificate path for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * A given store name wins; otherwise KEYSTOREFILE is read with an empty default.
     */
    public synchronized static String getKeyStoreFile(String gateway, String store)
    		throws ResultException {
    	try {
    		if (store == null || store.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;

    			store = getXPath(getDocument(), 
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/KEYSTOREFILE", "");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving keystore file for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return store;
    }

    public synchronized static void setKeyStoreFile(String gateway, String store) {
    	try {
    		// Only null is ignored, so an empty string can clear a stored keystore file name.
    		if (store == null) return;
    		
    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		if (!store.equals(getKeyStoreFile(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/KEYSTOREFILE");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("KEYSTOREFILE"));
    			}
    			setNodeValue(n, store);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting keystore file for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * A given password wins; otherwise KEYSTOREPASSWORD is read with an empty default.
     */
    public synchronized static String getKeyStorePassword(String gateway, String password)
    		throws ResultException {
    	try {
    		if (password == null || password.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;
    			
    			password = getXPath(getDocument(), 
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/KEYSTOREPASSWORD", "");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving keystore password for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return password;
    }

    public synchronized static void setKeyStorePassword(String gateway, String password) {
    	try {
    		// An empty password returns early, so a stored keystore password cannot be cleared
    		// here; a null password throws inside the try and is logged.
    		if (password.length() == 0) return;
    		
    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		if (!password.equals(getKeyStorePassword(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/KEYSTOREPASSWORD");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("KEYSTOREPASSWORD"));
    			}
    			setNodeValue(n, password);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting keystore password for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * A given file name wins; otherwise CERTIFICATEFILE is read with an empty default.
     */
    public synchronized static String getCertificateFile(String gateway, String file)
    		throws ResultException {
    	try {
    		if (file == null || file.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;

    			file = getXPath(getDocument(), 
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/CERTIFICATEFILE", "");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving certificate file for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return file;
    }

    public synchronized static void setCertificateFile(String gateway, String file) {
    	try {
    		// As with the keystore file, only null is skipped, so "" clears the stored name.
    		if (file == null) return;
    		
    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		if (!file.equals(getCertificateFile(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/CERTIFICATEFILE");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("CERTIFICATEFILE"));
    			}
    			setNodeValue(n, file);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting certificate file for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * A given password wins; otherwise CERTIFICATEPASSWORD is read with an empty default.
     */
    public synchronized static String getCertificatePassword(String gateway, String password)
    		throws ResultException {
    	try {
    		if (password == null || password.trim().length() == 0) {
    			Document doc = getDocument();
    			gateway = getGateway(doc, gateway);
    			if (gateway == null) return null;
    			
    			password = getXPath(getDocument(), 
    					"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/CERTIFICATEPASSWORD", "");
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Error retrieving certificate password for gateway \"" + gateway + "\". " + ex.getMessage());
    		return null;
    	}
    	return password;
    }

    public synchronized static void setCertificatePassword(String gateway, String password) {
    	try {
    		// An empty password is ignored, matching setKeyStorePassword.
    		if (password.length() == 0) return;
    		
    		Document doc = getDocument();
    		gateway = getGateway(doc, gateway);
    		if (gateway == null) return;

    		if (!password.equals(getCertificatePassword(gateway, null))) {
    			Node n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']/CERTIFICATEPASSWORD");
    			if (n == null) {
    				n = getNode(doc, "//GATEWAY[@Name='" + gateway + "']");
    				if (n == null) {
    					throw new ResultException("GATEWAY \"" + gateway + "\" not found", (Throwable) null);
    				}
    				n = n.appendChild(doc.createElement("CERTIFICATEPASSWORD"));
    			}
    			setNodeValue(n, password);

    			saveConfigFile(doc);
    		}
    	} catch (Exception ex) {
    		Client.getErrorLogger().severe("Error setting certificate password for gateway \"" + gateway + "\". " + ex.getMessage());
    	}
    }

    /**
     * The gateway name is used as given, not normalised; unlike most getters, this one fails with
     * a ResultException when no address is stored.
     */
    public synchronized static String getGatewayAddress(String gateway)
    		throws ResultException {
    	String address = getXPath(getDocument(),
    			"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/ADDRESS", "");
    	if (address == null || address.length() == 0) {
    		throw new ResultException("Could not find gateway '" + gateway + "' in the config file.", (Throwable) null);
    	}
    	return address;
    }

    /**
     * Falls back to the built-in gateway path when PATH is missing.
     */
    public synchronized static String getGatewayPath(String gateway)
    		throws ResultException {
    	return getXPath(getDocument(),
    			"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/PATH",
    			"/cyviFenGateway/Gateway.aspx");
    }

    /**
     * Falls back to the loader download path when DOWNLOADPATH is missing.
     */
    public synchronized static String getGatewayDownloadPath(String gateway)
    		throws ResultException {
    	return getXPath(getDocument(),
    			"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/DOWNLOADPATH",
    			"/cyviFenLoader/Download.aspx");
    }

    /**
     * Falls back to the loader upload path when UPLOADPATH is missing.
     */
    public synchronized static String getGatewayUploadPath(String gateway)
    		throws ResultException {
    	return getXPath(getDocument(),
    			"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/UPLOADPATH",
    			"/cyviFenLoader/Upload.aspx");
    }

    public synchronized static boolean isGatewayUseSecure(String gateway)
    		throws ResultException {
    	String val = getXPath(getDocument(),
    			"//GATEWAYS/GATEWAY[@Name='" + gateway + "']/SECURE", "on");
    	// An unrecognised SECURE value also counts as true, so only an explicit off, false or no
    	// disables it.
    	return getBoolean(val, true);
    }

    /**
     * Returned as text; callers parse it. The default is "80".
     */
    public synchronized static String getGatewayPortClear(String gateway)
    		throws ResultException {
    	return getXPath(getDocument(),
    			"//GATEWAY[@Name='" + gateway + "']/PORT/CLEAR", "80");
    }

    /**
     * Returned as text; the default is "443".
     */
    public synchronized static String getGatewayPortSecure(String gateway)
    		throws ResultException {
    	return getXPath(getDocument(),
    			"//GATEWAY[@Name='" + gateway + "']/PORT/SECURE", "443");
    }

    public synchronized static boolean isDebug() {
    	try {
    		// Every debug accessor below is gated on this STATUS flag, which is off unless set to
    		// on, true or yes.
    		String val = getXPath(getDocument(), "//DEBUG/STATUS", "off");
    		return getBoolean(val, false);
    	} catch (ResultException e) {
    		return false;
    	}
    }

    public synchronized static boolean isDebugConsole() {
    	try {
    		// The console flag only matters while debug STATUS is enabled.
    		if (!isDebug()) return false;

    		String val = getXPath(getDocument(), "//DEBUG/CONSOLE", "off");
    		return getBoolean(val, false);
    	} catch (ResultException e) {
    		return false;
    	}
    }

    /**
     * Returns "" both when debug is off and when no address is configured.
     */
    public synchronized static String getDebugSocketAddress() {
    	try {
    		if (!isDebug()) return "";
    		return getXPath(getDocument(), "//DEBUG/ADDRESS", "");
    	} catch (ResultException e) {
    		return "";
    	}

    }

    public synchronized static int getDebugSocketPort() {
    	try {
    		if (!isDebug()) return -1;
    		// A missing or non-numeric PORT, like debug being off, yields -1; a parse failure is
    		// logged as a warning.
    		return Integer.parseInt(getXPath(getDocument(), "//DEBUG/PORT", "-1"));
    	} catch (Exception ex) {
    		Client.getErrorLogger().warning("Config file error: Unable to retrieve DEBUG/PORT value.");
    		return -1;
    	}
    }

    /**
     * Builds a logging file pattern from ERRORFILE. A blank value falls back to ERROR_FILE, and
     * the generation placeholder is then inserted.
     */
    public synchronized static String getErrorFile() {
    	String name = "";
    	try {
    		name = getXPath(getDocument(), "//DEFAULTS/ERRORFILE", "");
    	} catch (ResultException e) {
    		//ignore
    	}

    	// This also covers a config read error, because name stays "" in that case.
    	if (name == null || name.trim().length() == 0) {
    		name = ERROR_FILE.getAbsolutePath();
    	}

    	File file = new File(name);
    	File parent = file.getParentFile();
    	// A bare file name has no parent and is placed in LOG_PATH; a name with a directory part
    	// keeps that directory.
    	if (parent == null) parent = LOG_PATH;

    	name = file.getName();
    	int pos = name.lastIndexOf('.');
    	// no extension: put the generation number at the end
    	if (pos < 0) pos = name.length();
    	// Inserts "%g", the java.util.logging FileHandler generation placeholder, before the
    	// extension. For example, "cyviFenClientErrors.txt" becomes
    	// ".../logs/cyviFenClientErrors%g.txt", and "errors" becomes "errors%g".
    	name = name.substring(0, pos) + "%g" + name.substring(pos);

    	return new File(parent, name).getAbsolutePath();
    }

    /**
     * Builds the same kind of pattern as getErrorFile from DEBUG/FILE, but only while debug is on,
     * and without a fallback name.
     */
    public synchronized static String getDebugFile() {
    	String name = "";

    	try {
    		if (!isDebug()) return "";
    		// An empty FILE gives new File(""), which has no parent and an empty name, so the
    		// result is LOG_PATH/%g.
    		name = getXPath(getDocument(), "//DEBUG/FILE", "");

    		File file = new File(name);
    		File parent = file.getParentFile();
    		if (parent == null) parent = LOG_PATH;

    		name = file.getName();
    		int pos = name.lastIndexOf('.');
    		// no extension: put the generation number at the end
    		if (pos < 0) pos = name.length();
    		// The generation placeholder goes before the last dot, or at the end when there is no
    		// dot.
    		name = name.substring(0, pos) + "%g" + name.substring(pos);

    		return new File(parent, name).getAbsolutePath();
    	} catch (ResultException e) {
    		return "";
    	}
    }

    /**
     * Defaults to 60 when the value is missing or cannot be parsed as an int.
     */
    public synchronized static int getTimeout() {
    	try {
    		return Integer.parseInt(getXPath(getDocument(), "//DEFAULTS/TIMEOUT",
    				"60"));
    	} catch (Exception ex) {
    		return 60;
    	}
    }

    /**
     * Defaults to 120 when the value is missing or cannot be parsed as an int.
     */
    public synchronized static int getFileTransferTimeout() {
    	try {
    		return Integer.parseInt(getXPath(getDocument(), "//DEFAULTS/FILETRANSFERTIMEOUT",
    				"120"));
    	} catch (Exception ex) {
    		return 120;
    	}
    }
    
    /**
     * Any failure yields "2.0", so isVXML2 then reports true.
     */
    public synchronized static String getVxmlVersion() {
    	try {
    		return getXPath(getDocument(), "//DEFAULTS/VERSION", "2.0");
    	} catch (Exception ex) {
    		return "2.0";
    	}
    }

    /**
     * Off unless ALLOWSETXML reads as on, true or yes.
     */
    public synchronized static boolean allowSetXml() {
    	try {
    		String val = getXPath(getDocument(), "//DEFAULTS/ALLOWSETXML", "false");
    		return getBoolean(val, false);
    	} catch (ResultException e) {
    		return false;
    	}
    }

    /**
     * Off unless DISABLE_HOSTNAME_VERIFIER reads as on, true or yes.
     */
    public synchronized static boolean disableHostnameVerifier() {
    	try {
    		String val = getXPath(getDocument(), "//DEFAULTS/DISABLE_HOSTNAME_VERIFIER", "false");
    		return getBoolean(val, false);
    	} catch (ResultException e) {
    		return false;
    	}
    }

    /**
     * Interpret a text value as a boolean. If true, on or yes (case insensitive),
     * it returns <code>true</code>. If false, off or no, it returns
     * <code>false</code>. If none of those matched it returns the value of
     * <code>returned</code>.
     */
    private static boolean getBoolean(String val, boolean returned) {
    	// Only the blank check trims; the matches below compare the untrimmed value, which
    	// getXPath has already trimmed.
    	if (val == null || val.trim().length() == 0) return returned;
    	
    	if (val.equalsIgnoreCase("on") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase("yes")) {
    		return true;
    	} else if (val.equalsIgnoreCase("off") || val.equalsIgnoreCase("false") || val.equalsIgnoreCase("no")) {
    		return false;    		
    	} else {
    		// Unrecognised text, for example "1", returns the caller's default rather than false.
    		return returned;
    	}
    }

    /**
     * Get a node's content as text. Only elements, attributes and text nodes
     * are allowed to contain text. All others will return null.
     *
     * @param n The source node
     * @return Text content as string.
     */
    private static String getNodeText(Node n) {
    	// Returns null for null input, so getXPath falls back to its default.
    	if (n == null) return null;

    	if (n.getNodeType() == Node.ELEMENT_NODE) {
    		Node tmp = n.getFirstChild();
    		// Skips comment and element children and takes the first text child only. An element
    		// with no text child, such as <X></X>, returns null.
    		while (tmp != null && tmp.getNodeType() != Node.TEXT_NODE) {
    			tmp = tmp.getNextSibling();
    		}

    		if (tmp != null) {
    			return tmp.getNodeValue();
    		}
    	} else if (n.getNodeType() == Node.ATTRIBUTE_NODE ||
    			n.getNodeType() == Node.TEXT_NODE) {
    		// The value of an attribute or text node is returned directly.
    		return n.getNodeValue();
    	}

    	return null;
    }

    /**
     * Sets the contents of a node. The node should be an element, attribute
     * or text node. Otherwise the operation is ignored.
     *
     * @param node Source node
     * @param value The new value
     */
    public static void setNodeValue(Node node, String value) {
    	// Null is ignored, so setters can pass the result of getNode without checking it.
    	if (node == null) return;

    	if (node.getNodeType() == Node.ELEMENT_NODE) {
    		Node n = node.getFirstChild();
    		// Only the first text child is overwritten. An element whose children include no text
    		// node is left unchanged, because this loop then ends without writing.
    		if (n != null) {
    			while (n != null) {
    				if (n.getNodeType() == Node.TEXT_NODE) {
    					n.setNodeValue(value);
    					// Setting n to null ends the loop after the first text node is written.
    					n = null;
    				} else {
    					n = n.getNextSibling();
    				}
    			}
    		} else {
    			// An empty element, like a newly created one, gets a new text child that holds the
    			// value.
    			node.appendChild(node.getOwnerDocument().createTextNode(value));
    		}
    	} else if (node.getNodeType() == Node.ATTRIBUTE_NODE ||
    			node.getNodeType() == Node.TEXT_NODE) {
    		node.setNodeValue(value);
    	}
    }
    
	/**
	 * Serialises a node to XML text without a declaration and joins the output onto one line.
	 * Returns "" if the transform fails.
	 */
	public static String getXml(Node node) {
		String output = "";
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
	
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			
			StringWriter writer = new StringWriter();
			
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			// Every CR and LF is removed, including any inside text values, so the result is
			// always a single line.
			output = writer.getBuffer().toString().replaceAll("\n|\r", "");
		} catch(Exception e) {
			//ignore
		}
	
		return output;		
	}
    
    /**
	 * Remove the file extension 
	 *
	 * @param fileName
	 *            The name of the file
	 * @return String The same file name without the extension
	 */
    public static String removeExtension(String fileName) {
		// Only the last dot counts: "a.b.c" becomes "a.b". A dot at position 0, as in ".config",
		// is not treated as an extension separator, so the name is returned unchanged.
		int pos = fileName.lastIndexOf(".");
		if(pos > 0){
			return fileName.substring(0, pos);
		}
		return fileName; 
	}

}
