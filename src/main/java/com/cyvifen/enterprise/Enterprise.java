/*
 * Builds VXML requests, sends them to a gateway and exposes the parsed reply. A VxmlWriter
 * collects the request once a certificate GUID is known. The execute methods send it, either over
 * an HttpURLConnection or asynchronously with callbacks into executed, and then drop the writer; a
 * VxmlReader then holds the response. ensureState guards each call: building methods need a writer
 * and result methods need a reader. When CurrentSettings reports VXML2, some names are renamed or
 * moved between attribute and tag form. The call order is prepare, build elements, execute or
 * executeAsync, then fetch or read results.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;
import com.cyvifen.xml.VxmlReader;
import com.cyvifen.xml.VxmlWriter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class Enterprise
{
	/**
	 * State codes checked by ensureState; any other value falls to its default branch and checks
	 * nothing.
	 */
	static final int ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML	= 2;
	static final int ENTERPRISESTATE_EXECUTED						= 4;
	static final int ENTERPRISESTATE_CONSTRUCTXML					= 5;

	
	boolean					keepAlive = true; 
	/**
	 * Read from settings when the object is built; execute passes it to HttpHelper for each
	 * connection.
	 */
	int						timeout = CurrentSettings.getTimeout();
	/**
	 * A non-null writer means a request can be built; execute and executeAsync clear it once sent.
	 */
	VxmlWriter				vxmlWriter = null;
	/**
	 * Volatile because executed(...) may set it on another thread while fetch polls for it.
	 */
	volatile VxmlReader		vxmlReader = null;
	String					gateway = null;
	/**
	 * Set by fetch so that a second fetch for the same execution fails instead of returning the
	 * status again.
	 */
	boolean					fetchCalled = false;
	
	String					certificatePath  = null;
	String					keystoreFile  = null;
	String					keystorePassword  = null;
	String					certificateFile  = null;
	String					certificatePassword  = null;
	Guid					certificateID = null;

	ResultExceptionAction	resultExceptionAction = ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR;
	
	/**
	 * Set by executed(ResultException); fetch throws it once and clears it.
	 */
	volatile ResultException	asyncException = null;	
	Vector<EnterpriseListener> enterpriseListeners = new Vector<EnterpriseListener>();
	
	public Enterprise()
	{
	}

	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * The gateway is set before the certificate because setCertificateID looks the certificate up
	 * by the gateway field.
	 */
	public Enterprise(String gateway, String certificateID, ResultExceptionAction resultExceptionAction) throws ResultException
	{
		setGateway( gateway);
		setCertificateID(certificateID);
		setResultExceptionAction(resultExceptionAction);
	}

	public Enterprise(ResultExceptionAction resultExceptionAction) throws ResultException
	{
		this( null, null, resultExceptionAction);
	}
	
	public Enterprise(String gateway, String certificateID) throws ResultException
	{
		this( gateway, certificateID, ResultExceptionAction.RESULT_EXCEPTION_ON_GENERAL_ERROR);
	}
	
	public void addEnterpriseEventHandler( EnterpriseListener asyncListener) {
		enterpriseListeners.add(asyncListener);
	}

	public String getVxmlVersion()
	{
		return CurrentSettings.getVxmlVersion();
	}
	
	public String getClientHome()
	{
		return CurrentSettings.getClientHome();
	}
	
	/**
	 * Starts a new request with the stored certificate; without one the writer stays null until
	 * ensureState or setCertificateID supplies it.
	 */
	public void reset ()
	{
		if( certificateID != null)
			vxmlWriter = new VxmlWriter( certificateID);
		else
			vxmlWriter = null;
		fetchCalled = false;
		asyncException = null;
		vxmlReader = null;
	}
	
	/**
	 * ensureState may create the writer from the default certificate; a malformed application ID
	 * surfaces as an IllegalArgumentException from Guid.fromString and is rethrown as a
	 * ResultException.
	 */
	public void authorisation(String applicationID, String mode, String merchantReference) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			vxmlWriter.prepare("Transaction", "Authorisation", appID, mode);
			setMerchantReference( merchantReference);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}
	
	/**
	 * Same flow as authorisation, with only the command name changed.
	 */
	public void authorisationReversal(String applicationID, String mode, String merchantReference) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			vxmlWriter.prepare("Transaction", "AuthorisationReversal", appID, mode);
			setMerchantReference(merchantReference);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}
	
	public void debit(String applicationID, String mode, String merchantReference) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			vxmlWriter.prepare("Transaction", "Debit", appID, mode);
			setMerchantReference(merchantReference);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}

	public void credit(String applicationID, String mode, String merchantReference) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			vxmlWriter.prepare("Transaction", "Credit", appID, mode);
			setMerchantReference(merchantReference);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}
	
	/**
	 * Must follow vxmlWriter.prepare, since it writes into the request just prepared; under VXML2
	 * the reference is a tag, otherwise an attribute.
	 */
	private void setMerchantReference(String merchantReference)
			throws ResultException {
		if( CurrentSettings.isVXML2())
			vxmlWriter.setTag("MerchantReference", merchantReference);
		else
			vxmlWriter.setAttribute("MerchantReference", merchantReference);
	}
	
	/**
	 * The command form depends on the version: VXML2 uses Enquiry/PAN, older versions
	 * Transaction/EnquiryPAN.
	 */
	public void enquiryPAN(String applicationID, String mode) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			if( CurrentSettings.isVXML2())
				vxmlWriter.prepare("Enquiry", "PAN", appID, mode);
			else
				vxmlWriter.prepare("Transaction", "EnquiryPAN", appID, mode);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}

	public void ping(String applicationID, String mode) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			Guid appID = Guid.fromString(applicationID);
			vxmlWriter.prepare("System", "Ping", appID, mode);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}

	/**
	 * Generic entry point: the Security category only needs a writer, which may be built without a
	 * certificate, while every other category needs the certificate. For example,
	 * prepare("Security", ...) on a fresh object creates a bare VxmlWriter, whereas
	 * prepare("Transaction", ...) fails when no certificate can be found.
	 */
	public void prepare( String category, String command, String applicationID, String mode) throws ResultException
	{
		ensureState( "Security".equals(category) ? ENTERPRISESTATE_CONSTRUCTXML : ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		try
		{
			// Under VXML2 the older form is renamed, as enquiryPAN() picks the form by version.
			if( CurrentSettings.isVXML2() && category.equals("Transaction") && command.equals("EnquiryPAN"))
			{
				category = "Enquiry";
				command = "PAN";
			}
			vxmlWriter.prepare(category, command, Guid.fromString(applicationID), mode);
		}
		catch (IllegalArgumentException gx)
		{ 
			Client.getErrorLogger().warning("ApplicationID Error [" + gx.getMessage() + "]");
			throw new ResultException("ApplicationID Error", gx);
		}
	}

	/**
	 * Uses the gateway field directly, so a default gateway is not resolved here as it is in
	 * getGateway.
	 */
	public String getTrack2SessionKey( String mode) throws ResultException
	{
		return CurrentSettings.getTrack2SessionKey(gateway, mode);
	}
	
	/**
	 * Never throws: when no reply is held, ensureState's exception code is returned in place of a
	 * result code.
	 */
	public int getResultCode()
	{
		try
		{
			ensureState( ENTERPRISESTATE_EXECUTED);
			return vxmlReader.getResultCode();
		} catch (ResultException ex)
		{
			return ex.getCode();
		}
	}
	
	public String getResultSource()
	{
		if( vxmlReader == null)
			return null;
		return vxmlReader.getResultSource();
	}
	
	public boolean isResultPrevious()
	{
		if( vxmlReader == null)
			return false;
		return vxmlReader.isResultPrevious();
	}
	
	public String getResultDescription()
	{
		if( vxmlReader == null)
			return null;
		return vxmlReader.getResultDescription();
	}
	
	/**
	 * Resolves the default gateway the first time it is asked for; the result stays null if
	 * settings give none.
	 */
	public String getGateway()
	{
		if( gateway == null) setGateway( null);
		return gateway;
	}
	
    /**
     * The argument is replaced by the settings lookup, and the field changes only when that lookup
     * is non-null, so a failed lookup keeps the previous gateway.
     */
    public void setGateway( String gateway)
    {
    	if( ( gateway = CurrentSettings.getGateway( gateway)) != null )
    		this.gateway = gateway;
    }
    
    private void checkGateway() throws ResultException
    {
    	if( getGateway() == null){
    		String errMsg = "Gateway not set and no default gateway specified.";
    		Client.getErrorLogger().severe(errMsg);
    		throw new ResultException(errMsg, (Throwable) null);
    	}
    }
    
    /**
     * Falls back to the default certificate before giving up; needed because execute uses the
     * writer directly.
     */
    private void checkCertificateID() throws ResultException
    {
    	if( vxmlWriter == null)
    	{
    		setCertificateID( null);
    		if( vxmlWriter == null){
    			String	errMsg = "CertificateID not set and no default certificate ID specified.";
    			Client.getErrorLogger().severe(errMsg);
        		throw new ResultException(errMsg, (Throwable) null);
    		}
    	}
    }

    public void setCertificatePath(String certificatePath)
	{
		this.certificatePath = certificatePath;
	}

	public void setKeyStoreFile(String keystoreFile)
	{
		this.keystoreFile = keystoreFile;
	}

	public void setKeyStorePassword(String keystorePassword)
	{
		this.keystorePassword = keystorePassword;
	}

	public void setCertificateFile(String certificateFile)
	{
		this.certificateFile =  certificateFile;
	}

	public void setCertificatePassword(String certificatePassword)
	{
		this.certificatePassword = certificatePassword;
	}

	/**
	 * A null lookup result is ignored silently, and an existing writer keeps its certificate, so a
	 * new ID only takes effect after execute has cleared the writer or while no writer exists.
	 */
	public void setCertificateID(String certificateID) throws ResultException
	{
		Guid certGuid = CurrentSettings.getCertificateGuid(gateway, certificateID);
		if( certGuid == null) return;
		if( vxmlWriter == null)
		{
			this.certificateID = certGuid;
			vxmlWriter = new VxmlWriter( certGuid);
		}
	}
	
	public void openElement(String elementName) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		vxmlWriter.openElement(elementName);
	}
    
	/**
	 * VXML2 moves MerchantReference to a tag. For Currency, "ZAR", null or blank are accepted but
	 * not written, while any other value, such as "USD", throws.
	 */
	public void setAttribute(String attributeName, String attributeValue) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		if( attributeName.equals("MerchantReference") && CurrentSettings.isVXML2())
			vxmlWriter.setTag( attributeName, attributeValue);
		else if( attributeName.equals( "Currency") && CurrentSettings.isVXML2()) 
		{
			// Under VXML2 the currency is a tag: a value other than "ZAR" fails, while "ZAR" or an
			// empty value is dropped without being written.
			if( ! "ZAR".equals( attributeValue) && ! ((attributeValue == null) || (0 == attributeValue.trim().length())))
			{
				String errMsg = "Currency is a tag, not an attribute. Currency is no longer a child of Amount.";
				Client.getErrorLogger().severe(errMsg);
	    		throw new ResultException(errMsg, (Throwable) null);
			}
		}
		else
			vxmlWriter.setAttribute(attributeName, attributeValue);
	}

	public void setValue(String value) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		vxmlWriter.setValue(value);
	}
	
	/**
	 * Under VXML2 the tag name CardZipCode is rewritten to CardZIPCode before writing.
	 */
	public void setTag(String tagName, String tagValue) throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		if( tagName.equals("CardZipCode") && CurrentSettings.isVXML2())
			tagName = "CardZIPCode";
		vxmlWriter.setTag(tagName, tagValue);
	}
	
	public void closeElement() throws ResultException
	{
		ensureState( ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML);
		vxmlWriter.closeElement();
	}
	
	/**
	 * The gateway and certificate checks run first because the connection needs both. Reader,
	 * exception and fetch flag are cleared so that fetch waits for this reply only.
	 */
	public ResultStatus execute() throws ResultException
    {
		checkGateway();
		checkCertificateID();

		HttpURLConnection http = null;

		try
		{
			vxmlReader = null;
			asyncException = null;
			fetchCalled = false;
			URL url = Client.createGatewayPathURL( gateway);
			http = HttpHelper.createHttpURLConnection( gateway, url, certificatePath, keystoreFile, keystorePassword, certificateFile,
					certificatePassword, certificateID, timeout, keepAlive);
			vxmlReader = vxmlWriter.execute(http, resultExceptionAction);
		}
		catch (ResultException ex)
		{
			Client.getErrorLogger().severe(ex.getMessage());
			vxmlReader = null;
			throw ex;
		}
		finally
		{
			// Runs on success and failure alike: the connection is closed and the writer dropped,
			// so a new request must be prepared after any execute.
			if( http != null)
				http.disconnect();
			vxmlWriter = null;
		}

		// The reader is already set here, so fetch returns at once. Resetting the flag lets the
		// caller fetch the same status once more.
		ResultStatus status = fetch();
		fetchCalled = false;
		return status;
    }

	/**
	 * The writer receives this object and reports back through executed(...); on failure the
	 * writer is kept, because the clearing line is skipped.
	 */
	public void executeAsync() throws ResultException
    {
		checkGateway();
		checkCertificateID();

		try
		{
			vxmlReader = null;
			asyncException = null;
			fetchCalled = false;
			vxmlWriter.executeAsync( this, resultExceptionAction);
			vxmlWriter = null;
		}
		catch (ResultException ex)
		{
			Client.getErrorLogger().severe(ex.getMessage());
			throw ex;
		}
    }

	/**
	 * Polls every 500 ms until a reader or an exception arrives; an interrupt while sleeping
	 * becomes a "Timeout waiting for response" ResultException.
	 */
	public ResultStatus fetch() throws ResultException
    {
		if( fetchCalled){
			String errMsg = "A fetch() was called after the end-of-file was reached";
			Client.getErrorLogger().severe(errMsg);
    		throw new ResultException(errMsg, (Throwable) null);
		}
		fetchCalled = true;
		
		try
		{
			while( vxmlReader == null && asyncException == null)
			{
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException ix)
				{
					throw new ResultException("Timeout waiting for response", ix);
				}
			}
		}
		catch (ResultException vrx)
		{
			Client.getErrorLogger().severe(vrx.getMessage());
			throw vrx;
		}
		// The stored exception is thrown once and cleared, but fetchCalled stays true, so the next
		// fetch reports end-of-file; the reader made by executed(ResultException) still serves
		// result getters.
		if( asyncException != null)
		{
			ResultException temp = asyncException;
			asyncException = null;
			throw temp;
		}
		
		ensureState( ENTERPRISESTATE_EXECUTED);
		
		return vxmlReader.getResultStatus();
    }

	/**
	 * Currency is always read as a tag, whatever the version; MerchantReference is read as a tag
	 * only under VXML2.
	 */
	public String getAttribute(String attributeName)
	{
		if( ( CurrentSettings.isVXML2() && attributeName.equals("MerchantReference")) || attributeName.equals("Currency") 
		)
			return vxmlReader.getTag(attributeName);
		return vxmlReader.getAttribute(attributeName);
	}

	/**
	 * These three names sit on the reply as attributes, so they are looked up there even when
	 * asked for as tags.
	 */
	public String getTag(String tagName)
	{
		if( tagName.equals( "RequestID") || tagName.equals( "Mode") || tagName.equals( "ApplicationID"))
			return vxmlReader.getAttribute(tagName);
		return vxmlReader.getTag(tagName);
	}
	
	/**
	 * True while neither a reply nor an exception has arrived; the same condition ends fetch's
	 * wait.
	 */
	public boolean mustWait()
	{
		return vxmlReader == null & asyncException == null;
	}
	
	public void disconnect()
	{
	}
	
	/**
	 * Failures are logged as warnings where they arise and again as severe here before being
	 * rethrown.
	 */
	private void ensureState( int enterpriseState) throws ResultException
	{
		try
		{
			switch (enterpriseState)
			{
				case ENTERPRISESTATE_EXECUTED:
					if( vxmlReader == null)
					{
						Client.getErrorLogger().warning("execute() or executeAsync() must be called before this method is allowed");
						throw new ResultException("execute() or executeAsync() must be called before this method is allowed", (Throwable) null);
					}
					break;
				case ENTERPRISESTATE_CERTIFICATESET_CONSTRUCTXML:
					// Only this case can fail on a missing writer: CONSTRUCTXML creates one
					// instead, and EXECUTED checks the reader.
					if( vxmlWriter == null)
					{
						// Once-off try to set CertificateID from the default setting:
						setCertificateID( null);
						if( vxmlWriter == null)
						{
							Client.getErrorLogger().warning("setCertificateID() must be called before this method is allowed");
							throw new ResultException("setCertificateID() must be called before this method is allowed", (Throwable) null);
						}
					}
					break;
				case ENTERPRISESTATE_CONSTRUCTXML:
					if( vxmlWriter == null)
						vxmlWriter = new VxmlWriter();
					break;
				default:
					break;
			}
		} catch (ResultException ex)
		{
			Client.getErrorLogger().severe(ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Only usable before execute or executeAsync succeeds, since both clear the writer.
	 */
	public String getLoggableRequest() throws ResultException
	{ 
        if (vxmlWriter == null)
		{ 
    		throw new ResultException("Writer not initialized", (Throwable) null);
        } 
        else
		{ 
        	return vxmlWriter.getLoggableRequest(); 
		} 
	} 

	public String getLoggableResponse() throws TransformerConfigurationException, TransformerException
	{ 
		try
		{ 
			return vxmlReader.getXML(); 
		} catch (TransformerConfigurationException ex)
		{
			Client.getErrorLogger().severe(ex.getMessage());
			throw ex;
		}
		catch(TransformerException ex)
		{
			Client.getErrorLogger().severe(ex.getMessage());
			throw ex;
		} 
	} 
	
	/**
	 * The certificate comes from the root element's CertificateID attribute; the CONSTRUCTXML
	 * check afterwards creates a bare writer when that lookup produced none.
	 */
	public void setXml(String xml) throws ResultException
	{
		if( !CurrentSettings.allowSetXml()){
			String errMsg = "Method not implemented";
			Client.getErrorLogger().severe(errMsg);
			throw new ResultException(errMsg, (Throwable) null);
		}
		Document doc = VxmlWriter.getVXMLDoc(xml);
		setCertificateID( doc.getDocumentElement().getAttribute("CertificateID"));

		ensureState( ENTERPRISESTATE_CONSTRUCTXML);
		vxmlWriter.setXML( doc);
	}

	public ResultExceptionAction getResultExceptionAction()
	{
		return resultExceptionAction;
	}

	public void setResultExceptionAction(ResultExceptionAction resultExceptionAction)
	{
		this.resultExceptionAction = resultExceptionAction;
	}

	/**
	 * The reader is stored before listeners run so that they can read results; listeners are
	 * called in order on the thread that delivers the reply.
	 */
	void executed(VxmlReader reader)
	{
		if( reader.getResultCode() != 0)
		{
			Client.getErrorLogger().severe( reader.getResultSource() + " : " + reader.getResultDescription());
		}
		vxmlReader = reader;
		for( Iterator<EnterpriseListener> i = enterpriseListeners.iterator(); i.hasNext();){
			EnterpriseListener asyncListener = i.next();
			asyncListener.executeCompleted(this);
		}
	}
	
	/**
	 * Also builds a reader from the exception's source, code and description with exception
	 * throwing off, so result getters report the failure. If that reader cannot be built, it stays
	 * as it was.
	 */
	void executed(ResultException exception)
	{
		Client.getErrorLogger().severe(exception.getMessage());
		asyncException = exception;
		try
		{
			vxmlReader = new VxmlReader(exception.getSource(), exception.getCode(), exception.getDescription(), ResultExceptionAction.RESULT_EXCEPTION_THROWING_OFF);
		} catch (ResultException e)
		{
		}
		for( Iterator<EnterpriseListener> i = enterpriseListeners.iterator(); i.hasNext();){
			EnterpriseListener asyncListener = i.next();
			asyncListener.executeCompleted(this);
		}
	}
	/**
	 * Unlike fetch, this can be called any number of times once a reply exists.
	 */
	public ResultStatus getResultStatus() throws ResultException {
		ensureState( ENTERPRISESTATE_EXECUTED);
		return vxmlReader.getResultStatus();
	}
	
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Passed to HttpHelper by execute when it opens the connection.
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
}
