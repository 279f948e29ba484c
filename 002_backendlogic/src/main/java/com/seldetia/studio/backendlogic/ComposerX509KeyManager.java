/*
 * Wraps the platform's default X509 key manager, built from a client keystore file, and forwards
 * every alias, chain and key lookup to it. The constructor picks the keystore type from the file
 * extension, loads the store with one password, unlocks its keys with another, then keeps the
 * first X509KeyManager the factory returns. Construction throws rather than leaving that delegate
 * unset. Afterwards checkClientCertificate can verify that the configured alias has a currently
 * valid leaf certificate whose key algorithm matches the configured one.
 */
package com.seldetia.studio.backendlogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.cert.CertificateException;

import org.apache.logging.log4j.Logger;

public class ComposerX509KeyManager implements X509KeyManager {

  /**
   * Delegate that all X509KeyManager methods forward to; assigned once in the constructor.
   */
  private final X509KeyManager sunX509KeyManager;
  private final String sslSigAlgorithm;
  private final String sslCertAlias;

  private Logger logger = null;

  /**
   * Extensions are compared exactly, so only lower case names select PKCS12; for example
   * "client.P12" falls back to the platform default type.
   */
  private static final List<String> pkcs12KeyStoreType = new ArrayList<String>( Arrays.asList("pkcs12", "p12", "pfx") );
  
  public ComposerX509KeyManager(String sigAlgorithm, String sslCertAlias,
      String keyStoreFile, String keyStorePath, String keyStorePass, String privateKeyPass, Logger logger)throws Exception {

    this.sslSigAlgorithm = sigAlgorithm;
    this.sslCertAlias = sslCertAlias;
    this.logger = logger;
    
    try {

      String keyStoreExtn = getFileExtension(keyStoreFile);
      String storeType = null;
      FileInputStream certStream;
      KeyStore clientKeyStore = null;
      KeyManagerFactory keyMgr = null;

      if (pkcs12KeyStoreType.contains(keyStoreExtn)) {
        storeType = "pkcs12";
      } else {
        storeType = KeyStore.getDefaultType();
      }

      clientKeyStore = KeyStore.getInstance(storeType);

      String clientCertPath = keyStorePath + File.separator + keyStoreFile;
      File clientCrtFile = new File(clientCertPath);

      logger.debug("************** Client KeyStore Loading From ************* " + clientCrtFile.getPath());

      certStream = new FileInputStream(clientCrtFile);

      // Closing in finally keeps the file from staying open when load fails on a wrong password or
      // a corrupt store.
      try {
        clientKeyStore.load(certStream, keyStorePass.toCharArray());
      } finally {
        certStream.close();
      }
      // The factory uses the platform default algorithm; privateKeyPass must unlock the keys, or
      // init throws UnrecoverableKeyException.
      keyMgr = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

      keyMgr.init(clientKeyStore, privateKeyPass.toCharArray());

      KeyManager[] keyManagerList = keyMgr.getKeyManagers();
      for (int x = 0; x < keyManagerList.length; x++) {

        // Only the first X509KeyManager is used, and returning here skips the final throw below.
        if (keyManagerList[x] instanceof X509KeyManager){
          sunX509KeyManager = (X509KeyManager) keyManagerList[x];
          logger.debug("************* Client KeyStore Loaded Succesfully ***********");
          return;
        }
      }

    } catch (FileNotFoundException ex) {
      // FileNotFoundException is a subclass of IOException and is caught first, so a missing file
      // gets its own message; every branch rethrows the original exception.
      logger.error("Not able to find the Key Store, " + keyStoreFile + " on Configured key Store Path." + keyStorePath);
      throw ex;
    } catch (UnrecoverableKeyException ex) {
      logger.error("Given PrivateKey Password is not correct. Kindly configure the correct value.");
      throw ex;
    } catch (IOException ex) {
      // Any other IOException from load is reported as a wrong keystore password.
      logger.error("Given Key Store Password is not correct. Kindly configure the correct value.");
      throw ex;
    } catch (Exception ex) {
      throw ex;
    }
    // Reached only when the factory returns no X509KeyManager at all.
    throw new Exception("Couldn't initialize Configured KeyStore Manager ");
  }

  @Override
  public String chooseClientAlias(String[] keyType, Principal[] issuers,Socket socket) {

    return sunX509KeyManager.chooseClientAlias(keyType, issuers, socket);
  }

  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers,Socket socket) {
    return sunX509KeyManager.chooseServerAlias(keyType, issuers, socket);
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias) {
    return sunX509KeyManager.getCertificateChain(alias);
  }

  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return sunX509KeyManager.getClientAliases(keyType, issuers);
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    return sunX509KeyManager.getPrivateKey(alias);
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return sunX509KeyManager.getServerAliases(keyType, issuers);
  }

  /**
   * Checks the leaf certificate, chain[0], against the current time, then compares its private
   * key's algorithm name, for example "RSA", with sslSigAlgorithm ignoring case. An alias that
   * yields no chain throws.
   */
  public void checkClientCertificate()throws CertificateExpiredException,CertificateNotYetValidException, CertificateException {

    X509Certificate[] chain = getCertificateChain(sslCertAlias);

    if (chain != null && chain.length > 0) {
      X509Certificate leafcertificate = chain[0];

      try {
        leafcertificate.checkValidity();
      } catch (CertificateExpiredException e) {
        logger.error("Configured Client Certificate was Expired on : "+ leafcertificate.getNotAfter());
        throw e;
      } catch (CertificateNotYetValidException e) {
        logger.error("Configured Client Certificate is not yet valid till : " + leafcertificate.getNotBefore());
        throw e;
      }

      if (!sslSigAlgorithm.equalsIgnoreCase( getPrivateKey(sslCertAlias).getAlgorithm())) {
        throw new CertificateException("Client Certificate's Encryption Algorithm doesn't match with configured Algorithm.");
      }
    } else {
      throw new CertificateException("KeyStore doesn't have the certificate with given Alias Name.");
    }
  }

  private String getFileExtension(String fileName) throws Exception {
    String ext = "";

    // A missing dot or a dot at index 0 throws. For example "client.p12" gives "p12", "a.b.pfx"
    // gives "pfx", ".p12" and "store" throw, and "store." gives an empty extension, which selects
    // the default type.
    if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
      ext = fileName.substring(fileName.lastIndexOf(".") + 1);
    } else {
      throw new Exception("Kindly Configure the Certificate Store Name with Extension Type.");
    }
    return ext;
  }

  public X509KeyManager getSunX509KeyManager() {
    return sunX509KeyManager;
  }

}
