/*
 * Connects a custom TLS context to the Apache HttpClient SSLSocketFactory. The superclass is built
 * from the key store, but both createSocket overrides take their sockets from an SSLContext whose
 * single trust manager is the inner composite. That composite collects the X509 trust managers
 * from the platform default factory and from each given key store. Server checks try them in that
 * order, accept on the first success and rethrow the last failure; client checks use only the
 * first manager.
 */
package org.telriza.andrubis.security;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets trust the platform's default trust store and, in addition,
 * the certificates of the given KeyStore.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

    /**
     * getInstance runs as a field initializer, after super() and before the constructor body. Its
     * NoSuchAlgorithmException reaches the caller through the constructor's throws clause.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        // The superclass is set up with the key store as well, but the sockets this class hands
        // out come from sslContext.
        super(keyStore);
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, new TrustManager[] { new AdditionalKeyStoresTrustManager(keyStore) },
                null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // This layered form wraps an already connected socket, such as a tunnel through a proxy,
        // in TLS for the given host and port.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // HttpClient connects this unconnected socket itself before the handshake.
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Accepts a chain that any of its trust managers accepts: first the default ones, then those
     * of the additional key stores.
     */
    private static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        /**
         * The constructor takes varargs, but the outer class passes one store, so the list holds
         * the default managers followed by that store's managers.
         */
        AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores)
                throws NoSuchAlgorithmException, KeyStoreException {
            List<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();
            TrustManagerFactory defaultFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            defaultFactory.init((KeyStore) null);
            factories.add(defaultFactory);
            for (KeyStore keyStore : additionalKeyStores) {
                TrustManagerFactory factory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                factories.add(factory);
            }
            for (TrustManagerFactory factory : factories) {
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    // Factories can return other kinds of TrustManager; only X509 ones are kept.
                    if (trustManager instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager) trustManager);
                    }
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Only index 0, which is the first default manager, is consulted. get(0) throws
            // IndexOutOfBoundsException if no X509 manager was collected.
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // This placeholder is thrown only when the list is empty, because any manager that
            // runs replaces it.
            CertificateException last = new CertificateException("no trust manager");
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // The most recent failure is kept. For example, if the default store rejects a
                    // chain and the added store also rejects it, the added store's exception is
                    // thrown.
                    last = e;
                }
            }
            throw last;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<X509Certificate>();
            for (X509TrustManager trustManager : trustManagers) {
                for (X509Certificate issuer : trustManager.getAcceptedIssuers()) {
                    issuers.add(issuer);
                }
            }
            // The union can contain duplicates when a certificate appears both in the default
            // store and in the added store.
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
