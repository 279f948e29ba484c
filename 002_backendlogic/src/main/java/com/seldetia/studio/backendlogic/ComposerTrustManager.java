package com.seldetia.studio.backendlogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.Logger;

/**ComposerTrustManager wraps the default X509TrustManager built from a configured trust store. 
* Outside Https production mode, the root certificate of a server certificate chain that the trust 
* store validates is added to the trust store when it isn't there yet.
*/


public class ComposerTrustManager implements X509TrustManager {
	private KeyStore trustStore;
	private X509TrustManager trustManager;
	private final String trustStoreLocation;
	private final String trustStorePassword;
	private TrustManagerFactory tmf;
	private Logger logger = null;
	private boolean webHttpsProductionMode = false;
	
	/**
	 * Loads the configured trust store and initializes the underlying X509TrustManager from it.
	 * @param trustStoreLocation. The file path location of the Trust Store
	 * @param trustStorePassword. Password to access the Trust Store 
	 * @param logger. The Logger instance for throwing out messages to the Server log 
	 * @param webHttpsProductionMode. Indication to whether to update the configured Trust Store with the root 
	 * certificate of a validated server chain that it doesn't hold yet; an unknown chain is refused. In Https 
	 * Production Mode, we need validation of server certificate  AND allow manual updation of certificate into 
	 * the configured trust store via 'keytool.exe' import command
	 * @throws Exception. Exception is thrown in these error cases:  1. Invalid Trust Store location or incorrect 
	 * truststore password was provided  2. Couldn't initialize TrustManager with the loaded TrustStore information 
	 * via TrustManagerFactory instance
	 */
	ComposerTrustManager(String trustStoreLocation, String trustStorePassword, Logger logger, boolean webHttpsProductionMode) throws Exception {
		this.trustStoreLocation = trustStoreLocation;
		this.trustStorePassword = trustStorePassword;
		this.logger = logger;
		this.webHttpsProductionMode = webHttpsProductionMode;
		
		File truststoreFile = new File(this.trustStoreLocation);
		// A directory at this path also fails here, not only a missing file.
		if(!truststoreFile.isFile())
			throw new FileNotFoundException("Configured truststore file was not able to found..");
		
		char[] passarray = this.trustStorePassword.toCharArray();
		logger.debug("Loading Client TrustStore " + truststoreFile + "...");
		InputStream trustStoreStream = new FileInputStream(truststoreFile);
		trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			// The stream is closed even when a wrong password makes loading fail.
			trustStore.load(trustStoreStream, passarray);
		} finally {
			trustStoreStream.close();
		}
	
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		if(!(trustManager instanceof X509TrustManager)) { 
			throw new Exception("Couldn't initialize Trust Store"); 
		} 	
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		//check for incoming chain of certificate's validity
		for(X509Certificate cert : chain) { cert.checkValidity();	}
		
		// Outside production mode an empty chain is refused here; in production mode it goes
		// straight to the underlying trust manager.
		if(!webHttpsProductionMode) {
			//Receive chain of certificates in a Collection object, ordered with the peer's own certificate first 
			//followed by any certificate authorities. Retrieve the last certificate that's  signed by the "root"
			if(chain.length <= 0)
				throw new CertificateException("Incoming certificate chain array doesn't have valid Certificate.");
			//only a chain that the trust store validates gets its root stored
			trustManager.checkServerTrusted(chain, authType);
					
			// The chain is ordered peer certificate first, so the last element is taken as the
			// root; for a one-element chain this is the peer's own certificate.
			X509Certificate root = chain[chain.length-1];
			//check to see if the configured trust store has the  server root certificate
			X500Principal certIssuerPrincipal = root.getSubjectX500Principal();
			// The root's subject DN in RFC 2253 form is used as the alias, so another certificate
			// with the same subject DN counts as already present and is not added.
			String certAlias = certIssuerPrincipal.getName("RFC2253");
			
			// Any failure while adding or storing becomes a CertificateException, so the handshake
			// is rejected.
			try {
				// Only an unknown alias rewrites the file, so handshakes with an already stored
				// root do not touch the disk.
				if(!trustStore.containsAlias(certAlias)) {
					logger.debug("Adding Server Certificate info -" + certAlias);
					//add Certificate (the last in the chain) into this trustStore. 
					trustStore.setCertificateEntry(certAlias, chain[chain.length-1]);
					//write the updated trust store
					FileOutputStream trustStoreOut = new FileOutputStream(new File(this.trustStoreLocation));
					try {
						trustStore.store(trustStoreOut, this.trustStorePassword.toCharArray());
					} finally {
						trustStoreOut.close();
					}
					//re-init TrustManagerFactory and update the underlying X509TrustManager instance.
					tmf.init(trustStore);
					// Replacing the delegate makes later checks and getAcceptedIssuers use the
					// added root.
					trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
				} 
			} 
			catch(Exception e) { throw new CertificateException("Not able to add certificate " + certAlias + " into trustStore ");}
		}
		// In production mode this is the only trust check; otherwise the chain was already
		// validated above.
		try {
			//validate the incoming chain with the underlying trust manager
			trustManager.checkServerTrusted(chain, authType);
		} catch(CertificateException ce) {
			// The exception is rethrown in both modes; only production mode logs the manual-import
			// hint.
			if(webHttpsProductionMode)
				logger.error("**** Manual certificate inclusion on trust store is required for Https Production mode ****");
			
			//rethrow the exception thrown from the underlying trust manager
			throw ce;
		}
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

}
