/*
 * Runs an interactive, menu-driven console for client settings over in-memory pipes instead of the
 * process console. A host writes answers into the stream from getInputStream and reads every
 * prompt from getOutputStream, while run loops over a main menu. Each menu action gathers values
 * through getInput, which the field-specific prompts wrap. The instance fields cache the gateway,
 * certificate, application and mode answers, and a new gateway or id clears the answers that
 * depend on it. Settings are read and stored through CurrentSettings, gateway calls go through
 * Enterprise, and the constructor must run before any prompt because it creates the shared static
 * pipes.
 */
import com.cyvifen.enterprise.Enterprise;
import com.cyvifen.enterprise.HttpHelper;
import com.cyvifen.enterprise.ResultException;
import com.cyvifen.enterprise.ResultExceptionAction;
import com.cyvifen.enterprise.ResultStatus;
import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

public class ClientConfigImpl {
	/**
	 * Static, so the static display methods can write without an instance. Every instance shares
	 * this writer, and a newly constructed instance replaces it for all of them.
	 */
	static PrintWriter out;
	/**
	 * Data side of the input pipe. It is wrapped by br_Input, which does all of the actual
	 * reading.
	 */
	static DataInputStream in;
	static BufferedReader br_Input;
	/**
	 * Write end of the input pipe, handed to the host through getInputStream. Bytes written here
	 * become the lines that getInput reads.
	 */
	static PipedOutputStream poIn;
	/**
	 * Read end of the output pipe, handed to the host through getOutputStream. The host must drain
	 * it, ideally from another thread, because a full pipe buffer blocks the writes made by
	 * display.
	 */
	static PipedInputStream piOut;
	
	/**
	 * Returns false if nothing arrives within timeout milliseconds. Otherwise it swallows the
	 * pending keystrokes and returns true. A timeout of 0 or below skips the wait and blocks on
	 * the read.
	 */
	public boolean pressAnyKey(long timeout) throws IOException, InterruptedException
	{
		long start = System.currentTimeMillis();		
		if (timeout>0)
			while (!br_Input.ready())
			{
				// Polls once a second. For example, with a timeout of 5000 and no input, the check
				// first passes after the sixth sleep and returns false, so the real wait can
				// overrun by up to a second.
				if (System.currentTimeMillis()-timeout>start)
					return false;
				Thread.sleep(1000);
			}
		// The do-while always consumes at least one character, and read blocks until one arrives.
		do { br_Input.read(); }
		while (br_Input.ready());
		return true;
	}
	
	/**
	 * Waits with no timeout, then adds a blank line so the next output starts on a fresh line.
	 */
	public void pressAnyKey() throws IOException, InterruptedException
	{            
		display(0, "Press any key to continue or press CTRL-C to quit...");
		pressAnyKey(0);            
		display(1);
	}    
    
	/**
	 * Flushes on every call, even with endLines 0, because the writer has no autoflush. Without
	 * it, prompts such as "Choice : " that end without a newline would sit in the buffer while the
	 * reader blocks for an answer.
	 */
	public static void display(int endLines)
	{
		for (int i=0; i<endLines; i++)
			out.println();
		out.flush();
	}
	
	/**
	 * Prints message and then endLines line breaks. A value of 0 leaves the cursor on the same
	 * line for an inline prompt.
	 */
	public static void display(int endLines, String message)
	{
		out.print(message);
		display(endLines);
	}
	
    /**
     * Shows a numbered menu and returns the zero-based index of the entry picked, or -1 when X is
     * typed and exitPropmt is set. Invalid entries pause for a key press and redraw the whole
     * menu.
     */
    public int getChoice(String header, String[] choices, String defaultChoice, boolean exitPropmt) throws IOException, InterruptedException
    {
        String input;
        int returned = -1;
        while (true)
        {            
            display(1);                
            display(1, header);
            // Underlines the header with one dash per character, so "Certificate Source" gets 18
            // dashes.
            for (int x=0; x<header.length(); x++)
            	display(0, "-");
            display(1);
            for (int x=0; x<choices.length; x++)
            {
                display(1, String.valueOf(x+1) + ". " + choices[x]);
                // Matches the default case-insensitively, so a stored value of "keystore" selects
                // the "KeyStore" entry, and remembers its 1-based number.
                if (choices[x].toUpperCase().equals(defaultChoice.toUpperCase()))
                    returned = x + 1;
            }
            
            if (exitPropmt) 
            	display(1, "X. Exit");
            
            display(1);
            // Only "Choice" is printed here; getInput then adds the optional "[n]" and " : ",
            // giving for example "Choice [2] : ".
            display(0, "Choice");

            // With no matching default, getInput gets a null default, so an empty line is asked
            // again. With a match, Enter returns the number as text and takes the numeric path
            // below. For example, the default "KeyStore" offers [2], Enter yields "2", and the
            // method returns 1.
            if (returned == -1)
                input = getInput("").trim();
            else
                input = getInput("", String.valueOf(returned)).trim();
            
            try
            {            
                if (input.length() == 0)
                {
                    if (defaultChoice == null)
                        throw new Exception();
                    if (returned < 0 || returned >= choices.length)
                        returned--;
                    return returned;
                }
                else
                {
                	if (input.equalsIgnoreCase("x"))
                		return -1;
                	
                    // Converts the 1-based number the user typed into an index. "abc" throws
                    // NumberFormatException, and "0" or a number above the count throws the plain
                    // Exception; both land in the catch and the menu is shown again.
                    returned = Integer.parseInt(input) - 1;
                    if (returned >= 0 && returned < choices.length)
                        return returned;
                    throw new Exception();
                }
            }
            catch (Exception ex)
            {
            	display(1, "Invalid choice. Please try again.");
                pressAnyKey();
            }
        }
    }
	
    /**
     * Only reports the error. Each caller decides whether to exit, pause or carry on.
     */
    private void displayError(String error) 
    {
		display(1);                
		display(1, "An error occurred : " + error);           
		display(1, "Abnormal program termination.");         
	}
    
    /**
     * The cached gateway. When getGateway sees a different gateway, it clears the certificate id,
     * application id and mode cached below it.
     */
    String s_Gateway = null;
    /**
     * Normalised by getCertificateID. A change clears s_ApplicationID and s_Mode.
     */
    String s_CertificateID = null;
    String s_ApplicationID = null;
    /**
     * Holds either null or one of the exact strings "Live" or "Test", as set by getMode.
     */
    String s_Mode = null;
    
    /**
     * Filled with the stored setting when the authentication menu opens, then set to "yes" or "no"
     * by the choice made.
     */
    String s_ClientAuthentication = "no";
    /**
     * Lower-case "file" or "keystore" once a choice is made. getChoice matches it against the menu
     * entries case-insensitively.
     */
    String s_CertificateSource = "file";
    /**
     * Base directory for both the keystore file and the certificate file. getCertificatePath must
     * therefore fill it before either file name is checked.
     */
    String s_CertificatePath = null;
    
    String s_KeyStoreFile = null;
    String s_KeyStorePassword = null;
    
    String s_CertificateFile = null;
    String s_CertificatePassword = null;
    
    Logger logger = null;
    
    /**
     * Sets the HttpHelper.TRUST_ISSUER flag, then builds two pipes: one carries everything display
     * prints out to the host, and the other carries the host's typed answers back in.
     */
    public ClientConfigImpl()
    {
    	HttpHelper.TRUST_ISSUER = true;
    	try
    	{
    		piOut = new PipedInputStream();
    		// Connecting here ties poOut's writes to piOut's reads; out then writes through poOut
    		// with autoflush off, which display compensates for.
    		PipedOutputStream poOut = new PipedOutputStream(piOut);
    		out = new PrintWriter(poOut, false);
    		
    		poIn = new PipedOutputStream();
    		// Connected to poIn, so whatever the host writes through getInputStream appears here.
    		PipedInputStream piIn = new PipedInputStream(poIn);
    		in = new DataInputStream(piIn);            
    		// One reader for all answers, so lines sent ahead wait in its buffer for the next prompt
    		br_Input = new BufferedReader(new InputStreamReader(in));
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    /**
     * Prompts for a gateway, offering the cached one or the stored default. It returns the
     * normalised gateway and caches it, clearing the answers that belong to the previous gateway.
     */
    private String getGateway()
    {
        String defaultGateway = CurrentSettings.getGateway(null);
            
        String gateway = s_Gateway == null ? defaultGateway  : s_Gateway;
        
        // An answer that is empty or whitespace-only after trimming falls back to the stored
        // default. If that default is itself empty, the loop asks again.
        while ((gateway = getInput("Gateway", gateway).trim()).length() == 0)
            gateway = defaultGateway;
            
        // Passes the answer through CurrentSettings.getGateway so the cache holds its normalised
        // form. That same form is the one compared with s_Gateway below.
        gateway = CurrentSettings.getGateway(gateway); 
        
        // Compares before the assignment on the next step. Reversing the order would never clear
        // the dependent answers.
        if (!gateway.equals(s_Gateway))
        {                
            s_CertificateID = null;
            s_ApplicationID = null;
            s_Mode = null;       
        }
        
        s_Gateway = gateway;
                
        return gateway;
    }
    
    /**
     * Returns a normalised certificate id, or null when the user submits an empty answer, which
     * cancels the calling action.
     */
    private String getCertificateID()
    {        
        String default_iUniteCertificateID = CurrentSettings.getCertificateID(s_Gateway, null);
        String certificateID = s_CertificateID == null ? default_iUniteCertificateID : s_CertificateID; 
        // A stored default that differs from the cached id is kept as a fallback. It is offered
        // once, after the first invalid entry; otherwise the fallback is "".
        default_iUniteCertificateID = s_CertificateID == null || default_iUniteCertificateID.equals(s_CertificateID) ? "" : default_iUniteCertificateID;
        // input type 3: GUID
        while (!validateInput(certificateID = getInput("CertificateID", certificateID), 3))
        {
            // getInput returns "" for an empty line when the offered default is "". Since "" fails
            // validation, an empty answer at that point ends here and returns null.
            if (certificateID.length() == 0)
                return null;
            display(2, "  \"" + certificateID + "\" is not a valid Certificate ID. Please re-enter it.");
            // The next prompt offers the fallback id once. After that the default is "", so a
            // second invalid entry can only be followed by a fresh entry or by an empty line that
            // cancels.
            certificateID = default_iUniteCertificateID;
            default_iUniteCertificateID = "";
        }
        // Rewrites the id in Guid's own text form so the comparisons below use one format. If Guid
        // rejects it, the validated text is kept as typed.
        try { certificateID = Guid.fromString(certificateID).toString(); } catch (IllegalArgumentException x) {}
        if (!certificateID.equals(s_CertificateID))
            s_ApplicationID = s_Mode = null;
        s_CertificateID = certificateID;
        return certificateID;
    }
    
	/**
	 * Makes certificateID the gateway's stored default, either silently when none is stored or
	 * after a Y/N question (default N) when a different one is stored. Null or blank ids return at
	 * once.
	 */
	private void checkGatewayDefaultCertificateID (String gateway, String certificateID)
	{
		try
		{
	        if (certificateID==null || certificateID.trim().equals(""))
	            return;
		
	        String defaultCertificateID = CurrentSettings.getCertificateID(gateway, null);
	        // An empty stored default means none is set, so it is replaced without asking.
	        if (defaultCertificateID.length()==0)
	        {
	            CurrentSettings.setCertificateID(gateway,certificateID);
	            display(1);
	            display(1, "Default CertificateID set to " + certificateID);
	        }
	        else
	            if (!defaultCertificateID.equals(certificateID))
	            {
	                display(1);
	                // maxLength 1 rejects answers such as "yes", so only a single character
	                // reaches the comparison.
	                String str = getInput("Replace default CertificateID " + defaultCertificateID + "? (Y/N)","N",1);
	                if (str.equalsIgnoreCase("Y"))
	                {
	                    CurrentSettings.setCertificateID(gateway,certificateID);
	                    display(1, "Default CertificateID changed to " + certificateID);
	                }
	            }
		}
        catch (Exception ex) { }
		
		// Runs even after a swallowed settings failure, but not after the early return for a blank
		// id, because that return leaves the method.
		s_CertificateID = certificateID;
	}
	
    /**
     * Same cancel and retry rules as getCertificateID, but with no stored default: each retry
     * starts from an empty prompt.
     */
    private String getApplicationID()
    {	    		            
        String applicationID = s_ApplicationID == null ? "" : s_ApplicationID;
        // input type 3: GUID
        while (!validateInput(applicationID = getInput("ApplicationID", applicationID), 3))
        {
            if (applicationID.length() == 0)
                return null;
            display(2, "  \"" + applicationID + "\" is not a valid Application ID. Please re-enter it.");
            applicationID = "";
        }
        try { applicationID = Guid.fromString(applicationID).toString(); } catch (IllegalArgumentException x) {}
        // Mode belongs to a specific application, so choosing a new one forgets the cached mode.
        if (!applicationID.equals(s_ApplicationID))
            s_Mode = null;
        s_ApplicationID =  applicationID;
        return applicationID;
    }

    /**
     * Repeats until the answer is Live or Test in any letter case. The result is stored in its
     * canonical spelling so later comparisons and requests see exactly "Live" or "Test".
     */
    private String getMode()
    {                         
        do
        {
            // Pressing Enter keeps the offered value, which is the cached mode or "Live" when none
            // is cached.
            s_Mode = getInput("Mode", s_Mode == null ? "Live" : s_Mode); 
            if (s_Mode.equalsIgnoreCase("Live"))
                s_Mode =  "Live";             
            else 
            	if (s_Mode.equalsIgnoreCase("Test"))
            		s_Mode = "Test";            
            	else 
            	{
            		display(1, "Invalid input. Please type 'Live' or 'Test'");
            		// Resetting to null both keeps the loop going and makes the next prompt offer
            		// "Live" again.
            		s_Mode = null;
            	}        	
        }
        while (s_Mode == null);    	

        return s_Mode; 
    }
    
    /**
     * Lets the user pick File or KeyStore, captures the fields that source needs, and validates
     * them. Only after validation passes are they written to the settings. X leaves without
     * saving.
     */
    private void setCertificateSource()
    {
    	int choice = -1;
    	try
    	{    		
    		while (true)
    		{                 		               
                ArrayList<String> menu = new ArrayList<String>();
                menu.add("File");
                menu.add("KeyStore");
                                    
                // Re-read on each pass, so the stored source stays the preselected entry after a
                // failed confirmation.
                s_CertificateSource = CurrentSettings.getCertificateSource(s_Gateway, "");
                                       
                choice = getChoice("Certificate Source", menu.toArray(new String[0]), s_CertificateSource, true);
                    	
                if (choice == -1)
                	return;
      	        	                     
                // The KeyStore flow captures the path, keystore file, keystore password, a default
                // id if none is stored, and the certificate password. Answering N to the
                // confirmation restarts from the menu.
                if (menu.get(choice).equals("KeyStore"))
                {
                	s_CertificateSource="keystore";
                    
                    display(1);                		    		
                	display(1,"Set Certificate Path");

                	getCertificatePath();                    

                	display(1);                    
                    display(1,"Set Keystore File Name");

                    getKeyStoreFile();
                    
                    display(1);                    
                    display(1,"Set Keystore Password");
                    
                	getKeyStorePassword();

                    // Uses the stored default id for this gateway, passing the cached id as the
                    // fallback. Only an empty result triggers the prompt below.
                    s_CertificateID = CurrentSettings.getCertificateID(s_Gateway,s_CertificateID);

                    if (s_CertificateID.equals(""))
                    {
                    	display(1);                    
                		display(1,"Set Default CertificateID");
                    	
                		getCertificateID();
                    }

                    display(1);                    
                	display(1,"Set Certificate Password");
                    
                	getCertificatePassword();

                	
                	display(1);
                    display(2,"Verify information");
                    display(1,"     Certificate Source : " + s_CertificateSource);
                    display(1,"       Certificate Path : " + s_CertificatePath);
                    display(1,"          Keystore File : " + s_KeyStoreFile);
                    display(1,"      Keystore Password : " + s_KeyStorePassword);
                    display(1,"    Default Certificate : " + s_CertificateID);
                    display(1,"   Certificate Password : " + s_CertificatePassword);
                    display(1);
                    
                    if (getInput("Is this information correct? (Y/N)", "Y", 1).equalsIgnoreCase("Y"))                    		                   
                    {
                    	// The first call only proves the keystore opens with its password. The
                    	// second also finds the key under the certificate id. Either failure
                    	// throws to the outer catch, so none of the settings below are saved.
                    	validateKeystore(false);
                    	validateKeystore(true);
                    	
                    	
                    	CurrentSettings.setCertificateSource(s_Gateway, s_CertificateSource);
            	        CurrentSettings.setCertificatePath(s_Gateway, s_CertificatePath);
            	        CurrentSettings.setKeyStoreFile(s_Gateway, s_KeyStoreFile);
            	        CurrentSettings.setKeyStorePassword(s_Gateway, s_KeyStorePassword);
            	        // Called after the other values are stored, so it may still ask whether to
            	        // replace the existing default id.
            	        checkGatewayDefaultCertificateID(s_Gateway, s_CertificateID);
            	        CurrentSettings.setCertificatePassword(s_Gateway, s_CertificatePassword);
                    	
                    	

                    	
                    	display(1);
                    	display(1, "Client Authentication Enabled");
                    	
                    	return;
                    }                    
                }
                else                        
                	if (menu.get(choice).equals("File"))
                	{
                		// Unlike the KeyStore flow, answering N here repeats only the field
                		// capture, not the menu.
                		boolean mustCapture = true;
                		
                		while (mustCapture)
                		{
                    		s_CertificateSource = "file";                    		
                		
                    		display(1);                    		    		
                    		display(1,"Set Certificate Path");
                        
                    		getCertificatePath();                    

                    		display(1);                    		    		
                    		display(1,"Set Certificate File Name");
                        
                    		getCertificateFile();                    

                    		display(1);                    		    		
                    		display(1,"Set Certificate Password");
                        
                    		getCertificatePassword();                    
                    		
                    		display(1);
                    		display(2,"Verify information");
                    		display(1,"     Certificate Source : " + s_CertificateSource);
                    		display(1,"       Certificate Path : " + s_CertificatePath);
                    		display(1,"       Certificate File : " + s_CertificateFile);
                    		display(1,"   Certificate Password : " + s_CertificatePassword);
                    		display(1);
    
                    		mustCapture = !getInput("Is this information correct? (Y/N)", "Y", 1).equalsIgnoreCase("Y");
                		}
           
                		// Opening the file as PKCS12 checks the path, file name and password
                		// together. A failure skips every save below.
                		validateCertificate();
                		
                		CurrentSettings.setCertificateSource(s_Gateway, s_CertificateSource);
    	                CurrentSettings.setCertificatePath(s_Gateway, s_CertificatePath);
    	                CurrentSettings.setCertificateFile(s_Gateway, s_CertificateFile);
    	                CurrentSettings.setCertificatePassword(s_Gateway, s_CertificatePassword);
                		    	                
    	                display(1);
                    	display(1, "Client Authentication Enabled");
    	                
                		return;
                	}
                	else                	                	                	                	
                	{                		
                		displayError("Invalid choice: " + choice);                		

                		try { pressAnyKey(); }
                		catch (Exception ex) { }
                	}       
    		}
    	}   
    	catch (Exception x)
    	{
    		displayError(x.getMessage());
    	}
    }
        
    /**
     * Offers the stored path for this gateway, or the client home when none is stored, and loops
     * until the path exists on disk. A directory also passes the exists check.
     */
    private String getCertificatePath() throws ResultException
    {
        s_CertificatePath = CurrentSettings.getCertificatePath(s_Gateway, null);
        if (s_CertificatePath == null)
        	s_CertificatePath=CurrentSettings.getClientHome();
        while (true)
        {
            s_CertificatePath = getInput("Certificate Path",s_CertificatePath);
            // Only reachable when the offered default is empty, because getInput returns a
            // non-empty default for an empty line.
            if (s_CertificatePath.length() == 0)
            {
                display(2, "  \"" + s_CertificatePath + "\" is not a valid Certificate Path. Please re-enter it.");            
            }
            else
            {
                File file = new File(s_CertificatePath);
                if (!file.exists())
                {
                    display(2, "  \"" + s_CertificatePath + "\" does not exists. Please re-enter it.");
                }
                else
                {               	
                	return s_CertificatePath;
                }
            }
        }
    }
    
    /**
     * Resolves the name against s_CertificatePath, so a bare file name is checked in the
     * certificate directory and getCertificatePath must run first.
     */
    private String getKeyStoreFile() throws ResultException
    {
        s_KeyStoreFile = CurrentSettings.getKeyStoreFile(s_Gateway, null);
        if (s_KeyStoreFile == null)
        	s_KeyStoreFile="";
        while (true)
        {
            s_KeyStoreFile = getInput("KeyStore Filename",s_KeyStoreFile);
            if (s_KeyStoreFile.length() == 0)
            {
                display(2, "  \"" + s_KeyStoreFile + "\" is not a valid KeyStore File. Please re-enter it.");            
            }
            else
            {
                File file = new File(s_CertificatePath, s_KeyStoreFile);
                if (!file.exists())
                {
                    display(2, "  \"" + s_KeyStoreFile + "\" does not exists. Please re-enter it.");
                }
                else
                {
                	return s_KeyStoreFile;
                }
            }
        }
    }

    /**
     * Loops until the answer has non-space characters. A whitespace-only answer skips the message
     * but is still asked again.
     */
    private String getKeyStorePassword() throws ResultException
    {                
        s_KeyStorePassword = CurrentSettings.getKeyStorePassword(s_Gateway, null);
        	        
        if (s_KeyStorePassword == null)
        	s_KeyStorePassword = "";
        
        do
        {
            s_KeyStorePassword = getInput("KeyStore Password",s_KeyStorePassword);
            if ((s_KeyStorePassword.length() == 0))
            {
                display(2, "  \"" + s_KeyStorePassword + "\" is not a valid KeyStore Password. Please re-enter it.");
            }
        }
        while (s_KeyStorePassword.trim().equals(""));
        
        return s_KeyStorePassword;
    }
    
    /**
     * Like getKeyStoreFile, the name is resolved inside s_CertificatePath and must exist there.
     */
    private String getCertificateFile() throws ResultException
    {
    	s_CertificateFile = CurrentSettings.getCertificateFile(s_Gateway, null);
        if (s_CertificateFile == null)
        	s_CertificateFile="";
        while (true)
        {
            s_CertificateFile = getInput("Certificate Filename",s_CertificateFile);
            if (s_CertificateFile.length() == 0)
            {
                display(2, "  \"" + s_CertificateFile + "\" is not a valid Certificate File. Please re-enter it.");
            }
            else
            {
                File file = new File(s_CertificatePath, s_CertificateFile);
                if (!file.exists())
                {
                    display(2, "  \"" + s_CertificateFile + "\" does not exists. Please re-enter it.");
                }
                else
                {
                	return s_CertificateFile;
                }                	
            }
        }
    }
    
    /**
     * Shared by both sources: it opens the PKCS12 file in the File flow and the key entry in the
     * KeyStore flow.
     */
    private String getCertificatePassword() throws ResultException
    {          
        s_CertificatePassword = CurrentSettings.getCertificatePassword(s_Gateway, null);
        if (s_CertificatePassword == null)
        	s_CertificatePassword="";
        do
        {
            s_CertificatePassword = getInput("Certificate Password",s_CertificatePassword);
            if (s_CertificatePassword.length() == 0)
            {
                display(2, "  \"" + s_CertificatePassword + "\" is not a valid Certificate Password. Please re-enter it.");
            }
        }
        while (s_CertificatePassword.trim().equals(""));
        	
        return s_CertificatePassword;        
    }    
    
    /**
     * Loads the file as a PKCS12 store and initialises a KeyManagerFactory with the same password.
     * This proves both the store and its keys open. Every failure is rethrown as a ResultException
     * that carries only the message.
     */
    private void validateCertificate() throws ResultException
    {
		try 
		{
			String certificatePath = s_CertificatePath + File.separator + s_CertificateFile;
			File file = new File(certificatePath);
			if (!file.exists())
			{
				throw new ResultException("Certificate file not found!."); 
			}
			
			java.security.KeyStore keystore = java.security.KeyStore.getInstance("PKCS12");
			keystore.load(new FileInputStream(file), s_CertificatePassword.toCharArray());
			
			javax.net.ssl.KeyManagerFactory keymanagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
			// Loading checks the store password; this init also unlocks the private keys, so a key
			// protected by a different password fails here.
			keymanagerFactory.init(keystore, s_CertificatePassword.toCharArray());
		} 
		catch (Exception x) 
		{
			throw new ResultException(x.getMessage());
		}
    }
    
    /**
     * Opens the keystore in the platform's default format with the keystore password. When
     * validateCertificate is true, it also requires a key under the certificate id that opens with
     * the certificate password.
     */
    private void validateKeystore(boolean validateCertificate) throws ResultException
    {    	
		try 
		{
			String certificatePath = s_CertificatePath + File.separator + s_KeyStoreFile;
			File file = new File(certificatePath);
			if (!file.exists())
			{
				throw new ResultException("Keystore file not found!."); 
			}
			
		    java.security.KeyStore keystore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
		    keystore.load(new FileInputStream(file),s_KeyStorePassword.toCharArray());
		    
		   if (validateCertificate)
		    {
		    	// Refreshes the id from the stored default, using the cached id when none is
		    	// stored, so the check uses the same id the settings will hold.
		    	s_CertificateID = CurrentSettings.getCertificateID(s_Gateway, s_CertificateID);
		    	java.security.Key key = keystore.getKey(s_CertificateID, s_CertificatePassword.toCharArray());
		    		    	
		    	if (key==null)
		    	{
		    		// Tries the braced alias next. For example, an id stored as "abc…" is also
		    		// looked up as "{abc…}".
		    		key = keystore.getKey("{" + s_CertificateID + "}", s_CertificatePassword.toCharArray());
		    		if (key==null)
		    			throw new java.security.KeyStoreException("Certificate not found in keystore");
		    	}

			    javax.net.ssl.KeyManagerFactory keymanagerFactory = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
			    keymanagerFactory.init(keystore, s_CertificatePassword.toCharArray());
		    }
		} 
		catch (Exception x) 
		{
			throw new ResultException(x.getMessage());
		}   	
	}
    
    /**
     * Collects gateway, certificate id, application id and mode, then sends a ping. An empty id
     * answer cancels before any request is made.
     */
    private void applicationIdPingGateway()
    {    	
        display(1);        
        display(2,"ApplicationID Ping cyviFen Gateway");        
        
        String gateway = getGateway();
        String certificateID = getCertificateID();
        if (certificateID==null)
            return;            
        String applicationID = getApplicationID();          
        if (applicationID==null)
            return;        
        String mode = getMode();
        display(1);
        display(1,"Performing Gateway Ping. Please wait . . .");
        Enterprise e_cyviFen = new Enterprise();
        try
        {
            // Set before execute so an unsuccessful result is thrown as a ResultException. The
            // catch below is therefore the only failure report.
            e_cyviFen.setResultExceptionAction(ResultExceptionAction.RESULT_EXCEPTION_ON_UNSUCCESSFUL);            
            e_cyviFen.setGateway(gateway);
            e_cyviFen.setCertificateID(certificateID);
            
            // Queues the ping request; nothing is sent until execute is called on the next step.
            e_cyviFen.ping(applicationID, mode);
            
            e_cyviFen.execute();            

            display(1);
            display(1,"The Gateway Ping was successful:");
            display(1,"          Request ID : " + e_cyviFen.getAttribute("RequestID"));
        }
        catch (ResultException vre)
        {
            display(1);
            display(1,"The Gateway Ping was unsuccesful:");
            display(1,"         Code : " + vre.getCode());
            display(1,"       Source : " + vre.getSource());
            display(2,"  Description : " + vre.getDescription());
        }
    }

    /**
     * Needs only the gateway and mode. Any failure arrives as a ResultException from
     * CurrentSettings.
     */
    private void getTrack2SessionKey()
    {    	
        display(1);        
        display(2,"Get Track2 Session Key");        
        
        String gateway = getGateway();
        String mode = getMode();
        display(1);
        display(1,"Please wait . . .");
        try
        {
            String key = CurrentSettings.getTrack2SessionKey(gateway, mode);

            display(1);
            display(1,"Track2 Session Key obtained succesfully:");
            display(1,"                " + key);
        }
        catch (ResultException vre)
        {
            display(1);
            display(1,"Track2 Session Key could not be obtained:");
            display(1,"         Code : " + vre.getCode());
            display(1,"       Source : " + vre.getSource());
            display(2,"  Description : " + vre.getDescription());
        }
    }


 	/**
 	 * Resolves the gateway through CurrentSettings. If none resolves, it either prompts for one
 	 * and stores it as the default, or ends the JVM with status -1. The result is cached in
 	 * s_Gateway for the later prompts.
 	 */
 	public void checkConfigFile(String gateway, boolean promptForDefaultGateway) throws ResultException 
 	{
		gateway = CurrentSettings.getGateway(gateway);
		if (gateway == null)
			if (promptForDefaultGateway)
			{
				gateway = promptForDefaultGateway();
				CurrentSettings.setGateway(gateway);
			}
			else
			{
				display(1, "No default gateway set and none specified");
				System.exit(-1);
			}
		s_Gateway = gateway;
	}
 	
 	/**
 	 * Builds a debit request marked with the Trial attribute, using a fixed amount of "1" and a
 	 * merchant reference stamped with the current time. It prompts for card number, expiry and
 	 * currency; an empty id answer cancels.
 	 */
 	private void doTransaction()
 	{      
 		display(1);
		display(2,"Perform 1c Transaction");
		
        String s_MerchantReference = "cyviFen Trail Transaction " + (new Date()).toString();
        String s_Amount = "1";
        String gateway = getGateway();
        String certificateID = getCertificateID();
        if (certificateID==null)
            return;            
        String applicationID = getApplicationID();          
        if (applicationID==null)
            return;  
        String mode = getMode();

        String s_CCNumber = getInput("Credit Card Number", "4242424242424242");
        String s_ExpiryDate = getInput("Expiry Date (MMYYYY)", "052025");
		// The "" default lets an empty line through as "", which is then sent uppercased as an
		// empty currency.
		String s_Currency = getInput("Currency (eg. ZAR)", "");
                    
		display(1);
		display(1,"Performing Trail Transaction. Please wait . . .");
		
		Enterprise e_cyviFen = new Enterprise();
		try
		{     
		    e_cyviFen.setGateway(gateway);
		    e_cyviFen.setCertificateID(certificateID);
            
            // prepare opens the request element, the setTag calls fill it, and closeElement ends
            // it. execute must come only after the element is closed.
            e_cyviFen.prepare("Transaction", "Debit", applicationID, mode);
            e_cyviFen.setAttribute("Trial","True"); 
            e_cyviFen.setTag("MerchantReference", s_MerchantReference);
            e_cyviFen.setTag("Amount", s_Amount);
            e_cyviFen.setTag("CCNumber", s_CCNumber);
            e_cyviFen.setTag("ExpiryDate", s_ExpiryDate);
            e_cyviFen.setTag("Currency", s_Currency.toUpperCase());
            e_cyviFen.closeElement();
            
            // No exception action is set on this instance, so the returned status is checked here
            // instead of relying on the catch.
            ResultStatus resultStatus = e_cyviFen.execute();   
            
            if (resultStatus != ResultStatus.SUCCESSFUL)
            {
            	display(1);
            	display(1,"An error occurred while executing the transaction :");
            	display(1,"  Return value : " + resultStatus.getValue());
            	display(1,"          Code : " + e_cyviFen.getResultCode());
            	display(1,"        Source : " + e_cyviFen.getResultSource());
            	display(2,"   Description : " + e_cyviFen.getResultDescription());
            }
            else
            	if (resultStatus != ResultStatus.SUCCESSFUL)
            	{
            		display(1);
            		display(1,"The transaction was not successful :");
            		display(1,"  Return value : " + resultStatus.getValue());            		
            		display(1,"          Code : " + e_cyviFen.getResultCode());
            		display(1,"        Source : " + e_cyviFen.getResultSource());
            		display(2,"   Description : " + e_cyviFen.getResultDescription());
            	}
            	else
            	{            		    
                	display(1);
                	display(1,"The transaction was processed successfully :");
                	display(1,"          Request ID : " + e_cyviFen.getAttribute("RequestID"));
                	display(1,"      Application ID : " + e_cyviFen.getAttribute("ApplicationID"));
                	display(1,"                Mode : " + e_cyviFen.getAttribute("Mode"));
                	display(1,"       Acquirer Date : " + e_cyviFen.getTag("AcquirerDate"));
                	display(1,"  Acquirer Reference : " + e_cyviFen.getTag("AcquirerReference"));
                	display(1,"       Acquirer Time : " + e_cyviFen.getTag("AcquirerTime"));
                	display(1,"              Amount : " + e_cyviFen.getTag("Amount"));
                	display(1,"  Authorisation Code : " + e_cyviFen.getTag("AuthorisationCode"));
                	display(1,"     Recon Reference : " + e_cyviFen.getTag("ReconReference"));
                	display(1,"            Terminal : " + e_cyviFen.getTag("Terminal"));
                	display(1,"   Transaction Index : " + e_cyviFen.getTag("TransactionIndex"));            		            		
            	}        
		}
		catch (ResultException vre)
		{
			display(1);
			display(1,"An exception occurred while processing the transaction :");
			display(1,"         Code : " + vre.getCode());
			display(1,"       Source : " + vre.getSource());
			display(2,"  Description : " + vre.getDescription());
		}
    }

	/**
	 * Asks for a gateway, stores it as the default, then offers Yes/No for client authentication.
	 * Yes goes on to capture the certificate source, and X leaves without a change.
	 */
	private void setClientAuthenticationMode () throws ResultException
	{					
		display(1);
		    
		getGateway();
		
		if (s_Gateway!=null)
		{
			// Stores the chosen gateway as the global default before the question, so it stays
			// even if the menu is left with X.
			CurrentSettings.setGateway(s_Gateway);
			
			int choice = -1;
 	    	try
 	    	{ 
	    		while (true)
	    		{        	                 		               
	                ArrayList<String> menu = new ArrayList<String>();
	                menu.add("Yes");
	                menu.add("No");
	                                    
	                s_ClientAuthentication = CurrentSettings.getClientAuthentication(s_Gateway,"");	                       
	                choice =  getChoice("Enable Client Authentication", menu.toArray(new String[0]), s_ClientAuthentication,true);
	                    	
	                if (choice == -1)
	                	return;
	                	      	        	                     
	                if (menu.get(choice).equals("Yes"))
	                {
	                	s_ClientAuthentication = "yes";

	                	// Stored before setCertificateSource runs, so the setting stays "yes" even
	                	// if the source capture is left with X or fails validation.
	                	CurrentSettings.setClientAuthentication(s_Gateway, s_ClientAuthentication);
	                	
	                	setCertificateSource();	                	
	                	                	
	                	display(1);
	                	                		                		                			                    	                	
	                	return;
	                }	                	                	                	                	
	                else
	                	if (menu.get(choice).equals("No"))
	                	{
	                		s_ClientAuthentication = "no";
	                		                			                		                		 
	                		CurrentSettings.setClientAuthentication(s_Gateway, s_ClientAuthentication);
	
	                		display(1);
	                		display(1, "Client Authentication Disabled");                    	
	
	                		return;
	                	}
	                	else
	                	{                		
	                		displayError("Invalid choice: " + choice);                		
	
	                		try { pressAnyKey(); }
	                		catch (Exception ex) { }
	                	}       
	    		}
 	    	}
 	    	catch (Exception x)
 	    	{
 	    		displayError(x.getMessage());
 	    	}
		}
	}

    /**
     * A null default means an empty line is asked again until something is typed.
     */
    private String getInput(String prompt)
    {
    	return getInput(prompt, null, -1);
    }

    private String getInput(String prompt, String defaultValue)
    {
    	return getInput(prompt, defaultValue, -1);
    }
    
	/**
	 * Returns the trimmed-free line typed, or defaultValue when the line is empty. A null default
	 * makes an empty line prompt again, while a "" default lets an empty line return "". A
	 * maxLength above 0 rejects longer answers. For example, with maxLength 1, "yes" is refused
	 * and "Y" is accepted. A read failure or the end of the input ends the whole JVM.
	 */
	public String getInput(String prompt, String defaultValue, int maxLength)
    {                    
		String s_Input = "";
        try
        {                
            boolean b_Prompt = true;
            while (b_Prompt)
            {
                b_Prompt = false;                
                // The default is shown in brackets only when it is non-empty. For example, the
                // prompt "Mode" with default "Live" prints "Mode [Live] : ".
                display(0, prompt + ((defaultValue != null && !defaultValue.equals("")) ? " [" + defaultValue + "]" : "") + " : ");                    	      	
                s_Input = br_Input.readLine();
                // A closed write end makes readLine return null. Throwing here sends that case to
                // the exit path in the catch.
                if (s_Input == null)
                    throw new IOException("End of input");
                if (maxLength > 0 && maxLength < s_Input.length())
                {
                    display(2, "  The entered value is too long. The maximum number of characters allowed is " + String.valueOf(maxLength) + ".");
                    b_Prompt = true;
                    // Skips the empty-line check below. The loop condition is true, so the prompt
                    // is shown again.
                    continue;
                }
    
                if (s_Input.equals("") && defaultValue == null)
                    b_Prompt = true;
            }
    
            if (s_Input.equals(""))
                s_Input = defaultValue;                
        }
		catch (IOException ex)
        {                      
			displayError("Could not read input."); 
            System.exit(-1);
        }
        
		return s_Input;
    }
	
	/**
	 * Returns the pipe's write end: the host writes the program's input into it.
	 */
	public OutputStream getInputStream()
	{
		return poIn;
	}
	
	/**
	 * Returns the pipe's read end: the host reads the program's output from it.
	 */
	public InputStream getOutputStream()
	{
		return piOut;
	}
	
	
	/**
	 * Finds an attribute in a comma-separated name=value string. Names match after trimming and
	 * ignoring case, while values are returned untrimmed. For example, "CN=host, O=Org" with name
	 * "o" returns "Org". It returns "" when no name matches.
	 */
	public String getX500Value(String x500, String name)
	{
	    String[] entries = x500.split("[,]");	    	  	    
	    for (int i=0; i<entries.length; i++)
	    {
	        // The -1 limit keeps a trailing empty value, so "O=" yields an empty value rather than
	        // a one-element array.
	        String[] nameValue = entries[i].split("[=]", -1);	        
	        if (nameValue[0].trim().equalsIgnoreCase(name))
	        	return nameValue[1];	        	
	    }
	    return "";
	}
	/**
	 * Lists the available gateways and repeats until the typed name matches one exactly, including
	 * case. An empty line is asked again because getInput gets a null default.
	 */
	private String promptForDefaultGateway() throws ResultException {
		String defaultGateway;

		while (true) {
			display(1, "Please enter your default Gateway:");
			String gateways[] = CurrentSettings.getAvailibleGateways();
			for (int i = 0; i < gateways.length; i++)
				display(1, "\t" + gateways[i]);

			defaultGateway = getInput("Gateway");

			for (int i = 0; i < gateways.length; i++)
				if (defaultGateway.equals(gateways[i]))
					return defaultGateway;

			display(1, "Invalid entry!");
			display(1, "");
		}
	}
	
	/**
	 * Repeats the gateway and certificate id prompts until confirmed, then hands the pair to
	 * checkGatewayDefaultCertificateID. An id cancelled to null is shown as "null" and then
	 * ignored by that check.
	 */
	private void captureDefaultCertificateID ()
	{
		boolean mustCapture = true;
        String gateway = "";
        String certificateID = "";
		
		while (mustCapture)
		{
		    gateway = getGateway();
		    certificateID = getCertificateID();
		    		
		    display(1);
		    display(2,"Verify information");
		    display(1,"            Gateway : " + gateway);
		    display(1,"        Certificate : " + certificateID);
		    display(1);

		    mustCapture = !getInput("Is this information correct? (Y/N)", "Y", 1).equalsIgnoreCase("Y");
		}		
		
		checkGatewayDefaultCertificateID(gateway, certificateID);
	}	
 	
	/**
	 * Prints a banner, ensures a default gateway, and then, only when no arguments are given, runs
	 * the main menu until X. A ResultException escaping any action ends the JVM with status -1.
	 */
	public void run (String[] args)
	{
		try
		{			
			display(1);
			display(1, "cyviFen Client Configuration Utility v4.0.1");
			display(1, "Copyright (c) cyviFen Payment Technologies 2003-2015");
			display(1, "Java Version " + System.getProperty("java.version"));
			display(1);
			display(1, "Initialising...");
			
			if (args.length==0)
			{
				checkConfigFile(null, true);
				
				String	s_Choice = "";
				String s_DefaultChoice = "";
				while (!s_Choice.equals("X"))
				{
					// The offered default follows the last choice to the next item in the list.
					// For example, after "1" Enter picks "2", after "5" it picks "A", and "A" is
					// offered again after "A". An unrecognised entry leaves the previous default
					// in place.
					if (s_Choice.equals(""))
						s_DefaultChoice = "1";
					else if (s_Choice.equals("1"))
						s_DefaultChoice = "2";
					else if (s_Choice.equals("2") || s_Choice.equals("0"))
						s_DefaultChoice = "3";
					else if (s_Choice.equals("3"))
						s_DefaultChoice = "4";
					else if (s_Choice.equals("4"))
						s_DefaultChoice = "5";
					else if (s_Choice.equals("5"))						
						s_DefaultChoice = "A";
					else if ("12345A".indexOf(s_Choice)>=0)
						s_DefaultChoice = s_Choice;
					
					display(1);
					display(1, "Menu");
					display(1, "----");
					display(1, "1. Capture Default CertificateID");
					display(1, "2. Set Client Authentication");
					display(1, "3. ApplicationID Ping cyviFen Gateway");
					display(1, "4. Perform 1c Transaction");
					display(1, "5. Show cyviFen Client Home Location");
					display(1, "A. Get Track2 Session Key");
					display(2, "X. Exit");

					// Uppercased so "x" and "a" match the "X" and "A" branches.
					s_Choice = getInput("Choice", s_DefaultChoice).toUpperCase();

					if (s_Choice.equals("1"))
					{
						captureDefaultCertificateID();
					}
					else if (s_Choice.equals("2"))
					{					
						setClientAuthenticationMode();
					}
					else if (s_Choice.equals("3"))
					{
						applicationIdPingGateway();						
					}
					else if (s_Choice.equals("4"))
					{
						doTransaction();						
					}
					else if (s_Choice.equals("5"))
					{
						showClientHomeLocation();
					}
					else if (s_Choice.equals("A"))
					{
						getTrack2SessionKey();
					}
					else if (s_Choice.equals("X"))
					{
						display(1, "Exit.");
					}
					else
					{
						display(1, "Invalid option!");
					}					
				}
			}
		}
		catch (ResultException ex)
		{			
			displayError(ex.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Prints the client home directory as reported by CurrentSettings.
	 */
	private void showClientHomeLocation() 
	{
		display(1);
		display(1, "The cyviFen Client Home location is: . . .");
		display(1, CurrentSettings.getClientHome());
	}

    // inputType: 1 = e-mail address, 2 = number, 3 = GUID
    private boolean validateInput (String input, int inputType)
    {
        // Starts false, so an unknown inputType always fails validation.
        boolean             b_Return = false;

        if (inputType == 1)
        {
            //check if there is a '.' after or right at the @

            int i_Dot = input.indexOf(".", input.indexOf("@"));
            if (i_Dot != -1)
                b_Return = true;
        }
        else if (inputType == 2)
        {
            //check if all the characters are valid digits

            try
            {
                // Accepts only values within int range, with an optional sign. "12345678901" fails
                // even though it is all digits.
                Integer.parseInt(input);
                b_Return = true;
            }
            catch (NumberFormatException ex)
            {
                //not valid
            }

        }
        else if (inputType == 3)
        {
            // Lowercases the text and adds any missing braces, so bare, braced and uppercase forms
            // all reach the 38-character check.
            String      s_Guid = input.toLowerCase();

            if (!s_Guid.startsWith("{"))
                s_Guid = "{" + s_Guid;
            if (!s_Guid.endsWith("}"))
                s_Guid = s_Guid + "}";

            if (s_Guid.startsWith("{") && s_Guid.endsWith("}") && s_Guid.length() == 38)
            {
                b_Return = true;

                // Checks every character between the braces, positions 1 to 36, against hex digits
                // and '-'.
                for (int i = 1; i < 37 && b_Return; i++)
                {
                    char            c_Char = s_Guid.charAt(i);

                    if ((c_Char < '0' || c_Char > '9') && (c_Char < 'a' || c_Char > 'f') && c_Char != '-')
                        b_Return = false;
                }

                // Requires the dashes in the 8-4-4-4-12 layout. For example, in
                // "{12345678-1234-1234-1234-123456789abc}" the brace is at 0, the digits fill 1 to
                // 8, and the dashes fall at 9, 14, 19 and 24.
                if (b_Return && (s_Guid.charAt(9) != '-' || s_Guid.charAt(14) != '-' || s_Guid.charAt(19) != '-' || s_Guid.charAt(24) != '-'))
                    b_Return = false;
            }
        }


        return b_Return;
    }



}
