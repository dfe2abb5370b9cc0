/*
 * Builds configured HttpURLConnection objects for a gateway: createHttpURLConnection applies
 * JVM-wide timeout and proxy properties through initialize, sets request headers and
 * per-connection timeouts, and for HTTPS attaches a TLSv1.2 socket factory. getSSLSocketFactory
 * caches one SSLContext per certificate ID in a static map, building it on first use. When the
 * gateway's client-authentication setting is "yes", it loads client keys through getKeyManager
 * from either a PKCS12 file or a keystore alias. Every method except setTimeout is static
 * synchronized on the class, so the shared cache, the SecureRandom and the system properties are
 * touched by one thread at a time, and failures surface as ResultException.
 */
package com.cyvifen.enterprise;

import com.cyvifen.util.CurrentSettings;
import com.cyvifen.util.Guid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

/**
 * HTTP helper methods
 *
 */
public class HttpHelper extends Authenticator {

	public static boolean TRUST_ISSUER = false;
    static int timeoutMinutes = 30;
    static int timeoutSeconds = 0;
    static boolean initialized = false;
    
    static SecureRandom secureRandom;
	/**
	 * Shared instance that initialize registers as the JVM-wide default Authenticator.
	 */
	static HttpHelper instance = new HttpHelper();
	/**
	 * Cache of TLS contexts keyed by certificate ID. An entry is added only after its context
	 * initializes successfully, so a failed build is retried on the next call; entries are never
	 * removed.
	 */
	static HashMap<Guid, SSLContext> sslContexts = new HashMap<Guid, SSLContext>();

	/**
	 * Returns an unopened connection set up for input and output. The timeout is in seconds and is
	 * converted to milliseconds, e.g. 30 becomes 30000, for both the JVM-wide defaults and this
	 * connection. IOException, including from the UTF-8 encoding step, becomes a ResultException,
	 * while ResultExceptions from initialize or the SSL setup pass through unchanged.
	 */
	public static synchronized HttpURLConnection createHttpURLConnection(String gateway, URL url,
                                                          String certificatePath, String keystoreFile,
                                                          String keystorePassword, String certificateFile,
                                                          String certificatePassword, Guid certificateID,
                                                          int timeout, boolean keepAlive) throws ResultException {

        try
        {
            // Runs before any per-connection setup so the proxy and timeout system properties are
            // in place before this connection is used.
            initialize(timeout * 1000);

            HttpURLConnection http = (HttpURLConnection) url.openConnection();

            http.setAllowUserInteraction(false);
            http.setDoInput(true);
            http.setDoOutput(true);
            http.setInstanceFollowRedirects(true);
            http.setUseCaches(false);

            // The Connection header follows keepAlive: "Keep-Alive" asks for the socket to be
            // reused, and "Close" asks for it to be closed after the response.
            if(keepAlive)
                http.setRequestProperty("Connection", "Keep-Alive");
            else
                http.setRequestProperty("Connection", "Close");

            http.setRequestProperty("Accept", "*/*");

            setTimeout(http, timeout * 1000);

            // If proxy server has authentication:
            String unencoded = CurrentSettings.getProxyUsername() + ":" + CurrentSettings.getProxyPassword();
            // With both username and password empty, the joined string is just ":" of length 1, so
            // the header is skipped; otherwise the pair is sent Base64-encoded as Basic
            // credentials.
            if(unencoded.length() > 1)
                http.setRequestProperty("Proxy-Authorization", "Basic " + DatatypeConverter.printBase64Binary(unencoded.getBytes("UTF-8")));

            // HTTPS settings:
            if (http instanceof HttpsURLConnection) {

                HttpsURLConnection https = (HttpsURLConnection)http;

                // When the setting is true, the connection gets whatever the platform default
                // verifier currently is; otherwise its verifier is left as it was.
                if(CurrentSettings.disableHostnameVerifier()) {
                    // Hostname verification by the platform default:
                    https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }
                
                // The factory comes from the per-certificate-ID cache, so connections sharing an
                // ID share one TLS context.
                SSLSocketFactory sslSocketFactory = getSSLSocketFactory(gateway, certificatePath,
                        					keystoreFile, keystorePassword, certificateFile,
                        					certificatePassword, certificateID);
                https.setSSLSocketFactory(sslSocketFactory);

            }

            return http;

        } catch (IOException e) {

            throw new ResultException("Communication error", e);
        }
	}

	/**
	 * Looks up or builds the TLS context for certificateID. Because the cache key is only the ID,
	 * the gateway and paths passed in are used only on the first successful call for that ID;
	 * later calls return the cached context's factory.
	 */
	private static synchronized SSLSocketFactory getSSLSocketFactory(String gateway, String certificatePath, String keystoreFile,
                                                   String keystorePassword, String certificateFile,
                                                   String certificatePassword, Guid certificateID) throws ResultException {
    	
    	if (!sslContexts.containsKey(certificateID)) {

            // One SecureRandom is created lazily and shared by every context built here.
            if(secureRandom == null)
            	secureRandom = new SecureRandom();

            try {
                // Client authentication is enabled only when the gateway setting equals "yes",
                // ignoring case. Any other value initializes the context with no key managers, so
                // no client certificate is offered.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

                // Server certificates are checked by the default trust managers
                if(CurrentSettings.getClientAuthentication(gateway, null).equalsIgnoreCase("yes")) {
                    // Mutual Authentication:
                    KeyManager[] keyManagers = getKeyManager(gateway, certificatePath, keystoreFile, keystorePassword,
                    						certificateFile, certificatePassword, certificateID);
                    sslContext.init(keyManagers, null, secureRandom);
                	sslContexts.put(certificateID, sslContext);
                }
                else
                {
                    sslContext.init(null, null, secureRandom);
                	sslContexts.put(certificateID, sslContext);
                }

            } catch(ResultException e) {
                
            	// Rethrown as is so the specific message from getKeyManager, such as a missing
            	// certificate path, reaches the caller.
            	throw e;
            	
            } catch(KeyManagementException e) {
                
            	throw new ResultException("Key Management error", e);
            	
            } catch(NoSuchAlgorithmException e) {
                
            	throw new ResultException("SSL algorithm not supported", e);
            } 	
            
        }

    	SSLContext sslContext = sslContexts.get(certificateID);
    	return sslContext.getSocketFactory();
    }

    /**
     * Resolves client key material in a fixed order: the certificate source must be set, then the
     * path and then the certificate password. Each empty argument (null or only whitespace) is
     * replaced by the gateway setting, and an error is thrown if that is empty too. Checked
     * exceptions from loading are mapped to ResultException with a message per type.
     */
    private static synchronized KeyManager[] getKeyManager(String gateway, String certificatePath, String keystoreFile,
                                           String keystorePassword, String certificateFile, String certificatePassword,
                                           Guid certificateID) throws ResultException {

        try
        {
            String certificateSource = CurrentSettings.getCertificateSource(gateway, null);

            if (certificateSource == null || certificateSource.trim().equals("")) {

                throw new ResultException("Certificate source not set");
            }

            if (certificatePath == null || certificatePath.trim().equals("")) {
                certificatePath = CurrentSettings.getCertificatePath(gateway, null);
            }

            if (certificatePath == null || certificatePath.trim().equals("")) {

            	throw new ResultException("Certificate path not set");
            }

            if (certificatePassword == null || certificatePassword.trim().equals("")) {
                certificatePassword = CurrentSettings.getCertificatePassword(gateway, null);
            }

            if (certificatePassword == null || certificatePassword.trim().equals("")) {

            	throw new ResultException("Certificate password not set");
            }

            // Source "file": certificateFile is joined to the path with the platform separator and
            // loaded as PKCS12; e.g. "certs" and "client.p12" give "certs/client.p12" on Unix. The
            // certificate password opens both the store and its keys.
            if (certificateSource.equalsIgnoreCase("file")) {	// Certificate File source/keystore

                if (certificateFile == null || certificateFile.trim().equals("")) {
                    certificateFile = CurrentSettings.getCertificateFile(gateway, null);
                }

                if (certificateFile == null || certificateFile.trim().equals("")) {

                	throw new ResultException("Certificate file not set");
                }

                certificatePath = certificatePath + File.separator + certificateFile;
                File file = new File(certificatePath);

                if (!file.exists()) {
                	throw new ResultException("Certificate file not found!.");
                }

                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new FileInputStream(file), certificatePassword.toCharArray());

                KeyManagerFactory keymanagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keymanagerFactory.init(keyStore, certificatePassword.toCharArray());
                return keymanagerFactory.getKeyManagers();
            }

            
            else if (certificateSource.equalsIgnoreCase("keystore")) {	// Keystore source/Certificate alias

                // Source "keystore": the keystore file and its password are resolved like the
                // path, then the file is loaded with the JVM default keystore type.
                if (keystoreFile == null || keystoreFile.trim().equals("")) {
                    keystoreFile = CurrentSettings.getKeyStoreFile(gateway, null);
                }

                if (keystoreFile == null || keystoreFile.trim().equals("")) {

                	throw new ResultException("KeyStore file not set");
                }

                if (keystorePassword == null || keystorePassword.trim().equals("")) {
                    keystorePassword = CurrentSettings.getKeyStorePassword(gateway, null);
                }

                if (keystorePassword == null || keystorePassword.trim().equals("")) {

                	throw new ResultException("KeyStore password not set");
                }

                certificatePath = certificatePath + File.separator + keystoreFile;
                File file = new File(certificatePath);

                if (!file.exists()) {
                	throw new ResultException("Keystore file not found!.");
                }

                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

                keystore.load(new FileInputStream(file), keystorePassword.toCharArray());

                // Look up the alias first without, then with braces
                String alias = certificateID.toString();
                // The certificate password, not the keystore password, unlocks the key. An ID
                // whose string form is X is tried as alias X and then as {X}; if neither holds a
                // key, the KeyStoreException below is mapped to "Client keystore error".
                Key key = keystore.getKey(alias, certificatePassword.toCharArray());

                if (key == null) {

                    alias = "{" + certificateID.toString() + "}";
                    key = keystore.getKey(alias, certificatePassword.toCharArray());

                    if (key == null) {

                        throw new KeyStoreException("Certificate not found in keystore");
                    }
                }

                KeyManagerFactory keymanagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                // The alias lookup only proves that a key exists; the factory itself is
                // initialized from the whole keystore with the certificate password.
                keymanagerFactory.init(keystore, certificatePassword.toCharArray());

                return keymanagerFactory.getKeyManagers();

            } else {

            	// Any source other than "file" or "keystore", ignoring case, is rejected.
            	throw new ResultException("Invalid certificate source");
            }

        } catch (KeyStoreException e) {

        	throw new ResultException("Client keystore error", e);
        	
        } catch (NoSuchAlgorithmException e) {

        	throw new ResultException("Client keystore algorithm error", e);
        	
        } catch (UnrecoverableKeyException e) {

        	throw new ResultException("Client keystore key error", e);

        } catch (CertificateException e) {

        	throw new ResultException("Client certificate error", e);

        } catch (FileNotFoundException e) {

        	// FileNotFoundException is a subclass of IOException, so it must be caught first to
        	// keep its more specific message.
        	throw new ResultException("Client keystore not found", e);

        } catch (IOException e) {

        	throw new ResultException("Client keystore could not load", e);
        }
    }

    /**
     * Sets the connect and read timeouts in milliseconds by calling the connection's
     * setConnectTimeout and setReadTimeout through reflection. Any failure is swallowed; if the
     * first call succeeds and the second fails, only the connect timeout is applied.
     */
    private static void setTimeout(HttpURLConnection http, int timeout)
    {
        try
        {
            Method m = http.getClass().getMethod("setConnectTimeout", Integer.TYPE);

            m.invoke(http, timeout);

            m = http.getClass().getMethod("setReadTimeout", Integer.TYPE);

            m.invoke(http, timeout);

        }
        catch (Throwable e) { /* Ignore */ }
    }

    /**
     * Runs on every connection creation and overwrites system properties, which are global to the
     * process. Settings changed between calls therefore take effect on the next connection.
     */
    private static synchronized void initialize(int timeout) throws ResultException {

        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(timeout));
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(timeout));

        // Set up proxy server:
        try {

            String host = CurrentSettings.getProxyHost();
            String port = CurrentSettings.getProxyPort();

            // Proxy properties are set only when both host and port are non-blank; otherwise any
            // earlier values are left in place, not cleared.
            if((host != null && host.trim().length() > 0)
                    && (port != null && port.trim().length() > 0)) {

                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", port);

                System.setProperty("http.proxyHost", host);
                System.setProperty("http.proxyPort", port);
            }

            // Registered again on every call. Authenticator.setDefault may throw
            // SecurityException, and the broad catch logs that and turns it into a
            // ResultException.
            Authenticator.setDefault(instance);

        } catch(Exception ex) {

            Client.getErrorLogger().severe("Unable to set proxy server: " + ex.toString());
            throw new ResultException("Unable to set proxy server", ex);
        }
    }
}
