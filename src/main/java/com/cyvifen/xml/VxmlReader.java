/*
 * Wraps a V_XML response in a DOM Document and answers XPath lookups against it. Each constructor
 * either parses received text or bytes through init, or builds its own document: empty text
 * becomes a Result with Status 0, and the code/description form becomes a Result with Status -1.
 * Parsing and building both end in checkForException, except for an empty byte array, which
 * returns before it. That check reads the Result attributes through the same getters callers use
 * and may throw a ResultException, depending on the supplied action. All lookups go through
 * getXpathValue, which yields "" when nothing matches, so the getters fall back to defaults
 * instead of failing.
 */
package com.cyvifen.xml;

import com.cyvifen.enterprise.Client;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.util.CurrentSettings;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class allows you to navigate through the supplied xml using 
 * XPath-like syntax. Note: *Only* the first matching element/attribute
 * is returned.
 */
public class VxmlReader {
	/**
	 * Set by a constructor and queried by every getter afterwards.
	 */
	Document xmlDocument;
	
	public VxmlReader(String xml, ResultExceptionAction resultExceptionAction) throws ResultException {
		// Null or empty text yields a minimal response with no Code or Number attribute, so
		// getResultCode later reads 0.
		if (xml == null || xml.length() == 0) {
			try {
				xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				Element vxml = (Element) xmlDocument.appendChild(xmlDocument.createElement("V_XML"));
				vxml.setAttribute("Version", CurrentSettings.getVxmlVersion());
				vxml.setAttribute("Direction", "Response");
				Element result = (Element) vxml.appendChild(xmlDocument.createElement("Result"));
				result.setAttribute("Status", "0");
				// The check runs inside the try, so it only happens once this document has been
				// built; code 0 never triggers the 255 handling.
				checkForException(resultExceptionAction);
			} catch (ParserConfigurationException pcx) {
				Client.getErrorLogger().severe("ParserConfigurationException: " + pcx.getMessage());
			}
		} else {
			try {
				init(xml.getBytes(StandardCharsets.UTF_8), resultExceptionAction);
			} catch (SAXException sx) {
				throw new ResultException("Corrupt message recieved from the server", sx);
			}
		}
	}
	
	/**
	 * Supplies the default source name for errors raised on the client side.
	 */
	public VxmlReader(int code, String description, ResultExceptionAction resultExceptionAction) throws ResultException {
		this("cyviFen.Client", code, description, resultExceptionAction);
	}
	
	/**
	 * Builds a failure document with Status -1, so client-side errors pass through the same
	 * getters and exception rules as server responses.
	 */
	public VxmlReader(String source, int code, String description, ResultExceptionAction resultExceptionAction) throws ResultException {
		try {
			xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element vxml = (Element) xmlDocument.appendChild(xmlDocument.createElement("V_XML"));
			Element result = (Element) vxml.appendChild(xmlDocument.createElement("Result"));
			result.setAttribute("Status", "-1");
			result.setAttribute("Source", source);
			result.setAttribute("Description", description);
			result.setAttribute("Code", String.valueOf(code));
		} catch (ParserConfigurationException pcx) {
			Client.getErrorLogger().severe("ParserConfigurationException: " + pcx.getMessage());
		}
		// Sits outside the try, so it runs even when the document builder could not be created.
		checkForException(resultExceptionAction);
	}
	
	public VxmlReader(byte[] xml, ResultExceptionAction resultExceptionAction) throws ResultException {
		try {
			init(xml, resultExceptionAction);
		} catch (SAXException sx) {
			throw new ResultException("Corrupt message recieved from the server", sx);
		}
	}	

	private void init(byte[] xml, ResultExceptionAction resultExceptionAction) throws SAXException, ResultException {
		// An empty array leaves no document and skips checkForException, so no ResultException is
		// raised whatever the action.
		if (xml.length == 0)
			return;
		
		InputStream xmlReader = new ByteArrayInputStream(xml);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs in received documents
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlDocument = factory.newDocumentBuilder().parse(xmlReader);
		} catch (IOException ix) {
			Client.getErrorLogger().severe("IOException: " + ix.getMessage());
		} catch (ParserConfigurationException pcx) {
			Client.getErrorLogger().severe("ParserConfigurationException: " + pcx.getMessage());
		}	
		
		// Also runs after an IO or configuration error has only been logged.
		checkForException(resultExceptionAction);
	}
	
	/**
	 * Code 255 is always logged as severe, whatever the action. The action then decides whether to
	 * throw: RESULT_EXCEPTION_ON_UNSUCCESSFUL throws for any UNSUCCESSFUL status,
	 * RESULT_EXCEPTION_ON_GENERAL_ERROR throws only for code 255, and any other action never
	 * throws here.
	 */
	private void checkForException(ResultExceptionAction resultExceptionAction) throws ResultException {
	
		if (getResultCode() == 255){
			Client.getErrorLogger().severe(getResultSource() + " : " + getResultDescription());
		}
		
		if (resultExceptionAction == ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL) {
			if (getResultStatus() == ResultStatus.UNSUCCESSFUL) 
				throw new ResultException(getResultCode(), getResultSource(), getResultDescription(), isResultPrevious());
		}
		else if (resultExceptionAction == ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR){
			if (getResultCode() == 255){
				throw new ResultException(getResultCode(), getResultSource(), getResultDescription(), isResultPrevious());
			}
		}		
		
	}
	
	/**
	 * Prefers a numeric Code attribute; otherwise derives a code from the Number attribute, and
	 * returns 0 when neither is present.
	 */
	public int getResultCode() {
		
		try {
			String resultCode = getXpathValue("//Result/@Code");
            if (resultCode.trim().length() > 0)
			return Integer.parseInt(resultCode);

            String resultNumber = getXpathValue("//Result/@Number");
            if (resultNumber.trim().length()==0)return 0;
            
            // For these prefixes the last two hex digits give the code, e.g. "0x80049012" yields
            // 0x12 = 18; any other Number yields 255.
            if (resultNumber.startsWith("0x800490")||resultNumber.startsWith("0x000490"))
            {
                int len = resultNumber.length();
                int i = Integer.parseInt(resultNumber.substring(len-2, len),16);
                if (i <=255) return i;
            }

            return 255;
		}
		catch (Exception ex){
			Client.getErrorLogger().log(Level.SEVERE, "Error parsing ResultNumber. " + ex.getMessage());
			
			return 255;
		}
	}

	public boolean isResultPrevious() {		
		// A missing attribute gives "", which Boolean.valueOf reads as false; only "true", in any
		// letter case, gives true.
		return Boolean.valueOf(getXpathValue("//Result/@Previous"));
	}
	
	public String getResultSource(){
		return getXpathValue("//Result/@Source");
	}
	
	public String getResultDescription() {
		return getXpathValue("//Result/@Description");		
	}
	
	/**
	 * An absent Status arrives as "", fails to parse and is treated as SUCCESSFUL, as is any
	 * non-numeric value.
	 */
	public ResultStatus getResultStatus() {
		try {
			String status = getXpathValue("//Result/@Status");
			return ResultStatus.getResultStatus(Integer.parseInt(status));
		} catch (NumberFormatException ex) {
			return ResultStatus.SUCCESSFUL;
		}	
	}

	/**
	 * Returns the value of the first matching attribute
	 */
	public String getAttribute(String attribute) {
		// Builds "//@name", matching that attribute on any element and taking the first in
		// document order.
		return getXpathValue("//@" + attribute);		
	}
	
	/**
	 * Returns the value of the first matching tag element
	 */
	public String getTag(String elementName) {
		// elementName goes into the expression unchanged, so it may carry further XPath steps.
		return getXpathValue("//" + elementName);		
	}
	
	/**
	 * Evaluates relative to the root element and takes only the first matching node. An attribute
	 * yields its value; an element yields its first direct text child, skipping child elements. No
	 * match, other node types or any evaluation error yield "".
	 */
	private String getXpathValue(String xpath) {
		try {
			XPath xp = XPathFactory.newInstance().newXPath();
		
			Node n = (Node) xp.evaluate(xpath, xmlDocument.getDocumentElement(), XPathConstants.NODE);
			switch (n.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					return n.getNodeValue();
				case Node.ELEMENT_NODE:
					n = n.getFirstChild();
					while (n != null) {
						if (n.getNodeType() == Node.TEXT_NODE) {
							return n.getNodeValue();
						} else {
							n = n.getNextSibling();
						}
					}
			}
		} catch (Exception e) {}
		return "";
	}	

	/**
	 * Serialises the whole document as indented UTF-8 XML into a string, passing transformer
	 * exceptions on to the caller.
	 */
	public String getXML() throws TransformerConfigurationException, TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
		DOMSource source = new DOMSource(xmlDocument);
		CharArrayWriter writer = new CharArrayWriter();
		StreamResult result = new StreamResult(writer);
		transformer.transform(source, result);
		writer.flush();
		String xml = writer.toString();
		writer.close();
		return xml;
	}
}
