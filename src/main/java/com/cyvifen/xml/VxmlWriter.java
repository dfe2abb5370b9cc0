package com.cyvifen.xml;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class allows you to build XML requests. The state machine implemented by this class
 * will allow you to use a single object to execute many requests.
 */
public class VxmlWriter {
	public static final int THROW_EXCEPTION_ON_NO_EXECUTE = 0;
	public static final int THROW_EXCEPTION_ON_UNSUCCESSFULL = 1;
	public static final int THROW_EXCEPTION_ON_255 = 2;

	protected static final int STATE_INITIALIZED = 0;	// The xml exists, and can be modified
	protected static final int STATE_PREPARED = 1;		// The Category command has been written
	protected static final int STATE_SETXML = 2;		// The document is fixed
	protected static final int STATE_CLOSED = 3;		// The xml has been executed, and must be reset
		
	Document xmlDocument;	
	Element vxml;
	/**
	 * openElement, setAttribute and setValue act on this element; every init resets it to the
	 * root.
	 */
	Element currentElement;	
	Guid certificateID;
	/**
	 * States run INITIALIZED, then PREPARED via prepare, then CLOSED via execute. A prepare from
	 * CLOSED rebuilds the document, so one writer can send many requests.
	 */
	int currentState = STATE_INITIALIZED;
	
	/**
	 * Initializes a new VxmlWriter with a new Guid as the CertificateID.
	 */
	public VxmlWriter() {
		this(new Guid());
	}
	
	/**
	 * Initializes a new VxmlWriter with the specified certificate ID
	 * @param certificateID The CertificateID of the certificate to be used.
	 * @throws IllegalArgumentException If the certificate ID is an invalid GUID
	 */
	public VxmlWriter(String certificateID) throws IllegalArgumentException {
		this(Guid.fromString(certificateID));
	}	
	
	/**
	 * Initializes a new VxmlWriter with the specified certificate ID
	 * @param certificateID The CertificateID of the certificate to be used.
	 */
	public VxmlWriter(Guid certificateID) {
		// Must be assigned before init, which writes it into the root.
		this.certificateID = certificateID;
		init(null);
	}
	
	/**
	 * Initializes the VxmlWriter - if doc is null, a new Document is created, 
	 * otherwise the supplied document is used.
	 * @param doc The document to use.
	 */
	private void init(Document doc) {
		// With a supplied document the state is left as the caller set it. The root's Direction,
		// Version, CertificateID and product attributes are overwritten, replacing any values the
		// document carried.
		try {
			if (doc == null) {
				xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				vxml = xmlDocument.createElement("V_XML");
				xmlDocument.appendChild(vxml);
				currentState = STATE_INITIALIZED;
			} else {
				xmlDocument = doc;
				vxml = doc.getDocumentElement();
			}
		} catch (ParserConfigurationException ex) {
			Client.getErrorLogger().severe(ex.getMessage());
			ex.printStackTrace();
		}		
		String version = CurrentSettings.getVxmlVersion();
	
		vxml.setAttribute("Direction", "Request");
		vxml.setAttribute("Version", version);
		vxml.setAttribute("CertificateID", certificateID.toString());
		vxml.setAttribute("ProductType", "Enterprise");
		vxml.setAttribute("ProductVersion", "cyviFenClient.JAVA v4.0.1");
		currentElement = vxml;
	}
	
	/**
	 * Appends a new XML element as a child of the current element and sets the 
	 * current element to the new element
	 * @param elementName The name of the new child
	 */
	public void openElement(String elementName) throws ResultException {
		canModifyXML();		
		Element elm = xmlDocument.createElement(elementName);
		currentElement.appendChild(elm);
		// The new child becomes current, so each openElement needs a matching closeElement.
		currentElement = elm;
	}
	
	/**
	 * Sets the current element to the parent element of the current element,
	 * if one exists.
	 */
	public void closeElement() throws ResultException{
		canModifyXML();		
		// At the root the parent is the Document, not an Element, so closing there leaves the root
		// current.
		Node parent = currentElement.getParentNode();
		if (parent instanceof Element) {
			currentElement = (Element) parent;
		}
	}
	
	/**
	 * Adds or sets the tag with the Guid value
	 */
	public void setTag(String elementName, Guid value) throws ResultException {
		setTag(elementName, value.toString());
	}	
	
	/**
	 * Adds or sets the tag with the string value
	 */
	public void setTag(String elementName, String value) throws ResultException {
		// Each call appends a new child even when one of that name exists, then returns to the
		// element that was current before.
		openElement(elementName);
		setValue(value);
		closeElement();
	}
	
	/**
	 * Adds or sets the attribute with Guid value
	 */
	public void setAttribute(String name, Guid value) throws ResultException {
		setAttribute(name, value.toString());
	}	
	
	/**
	 * Sets the value-attribute for the current element
	 */
	public void setAttribute(String name, String value) throws ResultException {
		canModifyXML();
		currentElement.setAttribute(name, value);
	}
	
	/**
	 * Sets the value of the current element as a Guid
	 * Useful for loading Guids without want to convert them to a string
	 * To xml.
	 */
	public void setValue(Guid value) throws ResultException {
		setValue(value.toString());
	}
	
	/**
	 * Sets the value of the current element.
	 * If a previous value for the current element exists, it is replaced
	 * @param value The value to set the element to
	 */
	public void setValue(String value) throws ResultException {
		// Only SETXML blocks edits. Edits made while CLOSED are discarded by the next prepare,
		// which rebuilds the document.
		canModifyXML();
		// Remove any existing text for this element
		Node node = currentElement.getFirstChild();
		while (node != null) {
			// The next sibling is read before removal because a removed node no longer links to
			// its siblings.
			Node next = node.getNextSibling();
			// Only text nodes are removed; child elements stay and the new text is appended after
			// them.
			if (node.getNodeType() == Node.TEXT_NODE) {
				// Remove existing node;
				currentElement.removeChild(node);
			}
			node = next;
		}
		
		// Append the new text
		node = xmlDocument.createTextNode(value);
		currentElement.appendChild(node);
	}
	
	private void prepareAction(String category, Guid applicationID, String mode) throws ResultException {
		// The category element stays current, so tags set after prepare land inside it.
		openElement(category);
		setAttribute("ApplicationID", applicationID);
		setAttribute("Mode", mode.toString());		
	}
	
	private void prepareAction(String category, Guid applicationID, String mode, String transactionCategory, String transactionType) throws ResultException {
		prepareAction(category, applicationID, mode);
		setAttribute("Category", transactionCategory);
		setAttribute("Type", transactionType);
	}	

	/**
	 * Sets up the category tag for the specified command.
	 */
	public void prepare(String category, String command, Guid applicationID, String mode) throws ResultException {
		// The state change comes first, so a second prepare before execute throws before any
		// element is written.
		tryChangeStateTo(STATE_PREPARED);
		if (!CurrentSettings.isVXML2()) {
			if (command.equals("Authorisation")) {
				prepareAction(category, applicationID, mode, "Feasibility", "Debit");
			} else if (command.equals("Debit")) {
				prepareAction(category, applicationID, mode, "Payment", "Debit");
			} else if (command.equals("Credit")) {
				prepareAction(category, applicationID, mode, "Payment", "Credit");
			} else if (command.equals("AuthorisationReversal")) {
				prepareAction(category, applicationID, mode, "Feasibility", "Credit");
			} else if (command.equals("Enquiry")) {
				prepareAction(category, applicationID, mode, "Enquiry", "Transaction");
			} else if (command.equals("EnquiryPAN")) {
				prepareAction(category, applicationID, mode, "Enquiry", "PAN");
			} else if (command.equals("Reconcile")) {
				prepareAction(category, applicationID, mode, "Enquiry", "Reconcile");
			} else if (command.equals("Ping")) { 
				
				// Ping uses the command itself as the element name and sends no Category or Type.
				prepareAction(command, applicationID, mode);
			} else if (command.equals("GatewayPing")) {
				// Opens no element. The attribute lands on the current element, which is the root
				// unless elements were opened before prepare.
				setAttribute("GatewayPing", "Yes");
			} else {
				// Default Catch-all settings				
				if (category == null || category.length() == 0)
					throw new ResultException("'Category' cannot be null", (Throwable) null);
				
				// Only this catch-all path checks the category; the other branch passes it on
				// unchecked.
				prepareAction(category, applicationID, mode);
				setAttribute("Command", command);
			}
		} else {
			if (command.equalsIgnoreCase("GetDevicePINKey")) {
				// The supplied application ID is not sent for this command
				applicationID = new Guid();
			}
			prepareAction(category, applicationID, mode);
			setAttribute("Command", command);
		}
	}
	
	/**
	 * Executes the request contained by this VxmlWriter
	 * with the default Exception Action of RESULT_EXCEPTION_ON_GENERAL_ERROR
	 * @param http An open HttpURLConnection to use
	 * @return The VxmlReader containing the response of the request
	 * @throws ResultException An Exception occured
	 */
	public VxmlReader execute(HttpURLConnection http) throws ResultException {
		return execute(http, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
	}

	/**
	 * Executes the request contained by this VxmlWriter
	 * @param http An open HttpURLConnection to use
	 * @return The VxmlReader containing the response of the request
	 * @throws ResultException An Exception occured
	 */
	public VxmlReader execute(HttpURLConnection http, ResultExceptionAction resultExceptionAction) throws ResultException {	
		// Moving to CLOSED happens before sending, so executing with nothing prepared throws
		// without touching the connection. A CLOSED writer may be executed again and resends the
		// same document.
		String data = getVXML();	
		return Client.execute(http, data, resultExceptionAction);	
	}
	
	private String getVXML() throws ResultException {
		tryChangeStateTo(STATE_CLOSED);
		return getXML(xmlDocument);
	}

	/**
	 * Executes the request contained by this VxmlWriter asynchronously
	 */
	public void executeAsync(Enterprise enterprise, ResultExceptionAction resultExceptionAction) throws ResultException {
		String data = getVXML();
		Client.executeAsync(enterprise, data, resultExceptionAction);
	}
	
	/**
	 * Checks whether the Vxml can be moved into the newState
	 * @throws ResultException if the state cannot be set
	 */
	protected void tryChangeStateTo(int newState) throws ResultException {
		switch (newState) {
			case STATE_PREPARED:
				// init(null) sets INITIALIZED here; the assignment below then overrides it with
				// PREPARED.
				if (currentState == STATE_CLOSED) {
					// Reset the current state
					init(null);
				} else if (currentState == STATE_PREPARED) {
					throw new ResultException("Cannot prepare more than one action before an execute", (Throwable) null);
				} else if (currentState == STATE_SETXML) {
					throw new ResultException("Cannot modify the XML once setXML has been called", (Throwable) null);
				}
				break;
			case STATE_CLOSED:
				// Execute is refused only from INITIALIZED. SETXML has no case, so setXML succeeds
				// from any state and replaces any prepared content.
				if (currentState == STATE_INITIALIZED)
					throw new ResultException("An action must be prepared before an execute", (Throwable) null);				
		}
		currentState = newState;		
	}
	
	
	/**
	 * Rejects any document whose root is not V_XML. The string's characters are parsed as they
	 * are, whatever encoding its declaration names.
	 */
	public static Document getVXMLDoc(String xml) throws ResultException {
		InputSource xmlReader = new InputSource(new StringReader(xml));
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in supplied documents
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = factory.newDocumentBuilder().parse(xmlReader);
			Element vxml = doc.getDocumentElement(); 
			if (vxml == null || !vxml.getNodeName().equals("V_XML")) 
				throw new ResultException("Document root 'V_XML' not found.", (Throwable) null); 
			return doc;
		} catch (IOException ix) {
			throw new ResultException("Error reading xml", ix);
		} catch (ParserConfigurationException pcx) {
			throw new ResultException("XML Parser configuration error", pcx);
		} catch (SAXException sx) {
			throw new ResultException("Error parsing xml", sx);
		}
	}
	
	/**
	 * Sets the XML to use for this request. No further modifications can be made using VxmlWriter once this is set
	 * @param doc Document
	 */
	public void setXML(Document doc) throws ResultException {
		// The state changes before the document is swapped. Afterwards edits and prepare throw,
		// while execute and setXML are still accepted.
		tryChangeStateTo(STATE_SETXML);
		init(doc);
	}
	
	private void canModifyXML() throws ResultException {
		if (currentState == STATE_SETXML)
			throw new ResultException("Unable to modify XML once 'setXML()' has been called", (Throwable) null);			
	}

	public String getLoggableRequest() throws ResultException{
		// Leaves the state untouched, so it may be called before or after execute.
		return getXML(Client.getLoggableVXMLDocument(xmlDocument));
	}
	
	private static String getXML(Document xmlDocument) throws ResultException {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Only the root element is serialized, unlike the reader's getXML, which serializes
			// the whole Document.
			DOMSource source = new DOMSource(xmlDocument.getDocumentElement());
			CharArrayWriter writer = new CharArrayWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			writer.flush();
			String xml = writer.toString();
			writer.close();
			return xml;
		} catch (TransformerConfigurationException tcx) {
			throw new ResultException("Unable to convert XML Document to String", tcx);
		} catch (TransformerException tx) {
			throw new ResultException("Unable to convert XML Document to String", tx);
		}
	}
}
