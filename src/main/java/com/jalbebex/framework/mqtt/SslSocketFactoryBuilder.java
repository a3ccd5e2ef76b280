/*
 * Builds a TLS 1.2 socket factory for mutual authentication from three PEM files in the app's
 * private storage. The CA certificate becomes the only trust anchor for checking the server, and
 * the client certificate with its private key is presented to the server. A single password both
 * decrypts the PEM key and protects the key entry in the in-memory key store.
 */
package com.jalbebex.framework.mqtt;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

/***
 * Creates an SSLSocketFactory for mutually authenticated TLS connections.
 *
 */
public class SslSocketFactoryBuilder {

    /**
     * The three names are resolved with context.openFileInput, so they are file names in the app's
     * files directory, not paths. Any read, parse or key store error is passed on to the caller.
     */
    public static SSLSocketFactory createSocketFactory(
            Context context,
            String caCrtFile,
            String crtFile,
            String keyFile,
            final String password
    ) throws IOException,
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            CertificateException {
        // addProvider does nothing when the provider is already installed, so calling this on each
        // connect adds no duplicates.
        Security.addProvider(new BouncyCastleProvider());

        // load CA certificate
        PEMReader reader = new PEMReader(new InputStreamReader(context.openFileInput(caCrtFile)));
        X509Certificate caCert = (X509Certificate) reader.readObject();
        reader.close();

        // load client certificate
        reader = new PEMReader(new InputStreamReader(context.openFileInput(crtFile)));
        X509Certificate cert = (X509Certificate) reader.readObject();
        reader.close();

        // load client private key
        reader = new PEMReader(
                new InputStreamReader(context.openFileInput(keyFile)),
                new PasswordFinder() {
                    @Override
                    public char[] getPassword() {
                        return password.toCharArray();
                    }
                }
        );
        // The key file must decode to a key pair; any other PEM object makes this cast throw
        // ClassCastException.
        KeyPair key = (KeyPair) reader.readObject();
        reader.close();

        // CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty in-memory store, which must be initialised before
        // entries can be added.
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(caKs);

        // client key and certificates are sent to server so it can authenticate
        // us
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("certificate", cert);
        // The chain holds only the client certificate, under the same password that kmf.init uses
        // below.
        ks.setKeyEntry("private-key", key.getPrivate(), password.toCharArray(),
                new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This password has to match the one used for the key entry, or key recovery fails.
        kmf.init(ks, password.toCharArray());

        // finally, create SSL socket factory
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Passing null for the SecureRandom makes the context use the default source of
        // randomness.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return sslContext.getSocketFactory();
    }
}
