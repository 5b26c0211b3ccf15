/*
 * Trust-on-first-use helpers for one server. getCertificatesFromServer reads the peer chain from a
 * handshake that accepts any chain. storeCertificates writes the chain as concatenated PEM blocks
 * to a private app file. createKeyStoreFromLocalCertificates parses that file back and builds an
 * in-memory KeyStore through createKeyStore, whose entries can then back
 * AdditionalKeyStoresSSLSocketFactory. Read, fetch and store failures are logged and end in null
 * or no file, not in exceptions; only createKeyStore throws.
 */
package org.telriza.andrubis.security;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.telriza.andrubis.log.LogConst;

/**
 * First-use trust for the analysis server: its certificate chain is fetched once, stored in the
 * app's files as PEM, and every later start builds its trust store from that file.
 */
public class SSLUtils {

    /**
     * The name is relative to the app's private files directory, for both openFileInput and
     * openFileOutput.
     */
    public static final String CERTIFICATES_FILE = "server_certificates.pem";
    private static final String HOST = "sandbox.example";
    private static final int PORT = 443;

    /**
     * Returns null when no certificate has been stored yet or the stored file cannot be read.
     */
    public static KeyStore createKeyStoreFromLocalCertificates(Context context) {
        // Checking first lets the first start return null quietly, without an exception being
        // logged.
        if (!context.getFileStreamPath(CERTIFICATES_FILE).exists()) {
            return null;
        }
        try (FileInputStream in = context.openFileInput(CERTIFICATES_FILE)) {
            List<X509Certificate> certificates = new ArrayList<X509Certificate>();
            // generateCertificates reads every certificate in the stream, so a whole stored chain
            // comes back in file order.
            for (Certificate certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(in)) {
                certificates.add((X509Certificate) certificate);
            }
            // An empty file is treated like a missing one.
            return certificates.isEmpty() ? null : createKeyStore(certificates);
        } catch (IOException | GeneralSecurityException e) {
            Log.e(LogConst.ERROR, e.toString());
            return null;
        }
    }

    /**
     * Takes the chain the server presents without validating it. Returns null when no connection
     * can be made.
     */
    public static List<X509Certificate> getCertificatesFromServer() {
        // This trust manager accepts any chain, so the handshake completes even when the default
        // store would reject the server. That is what allows the chain to be read the first time.
        TrustManager[] acceptAll = new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, acceptAll, null);
            try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(HOST, PORT)) {
                // The handshake is started explicitly so that the session and its peer chain exist
                // before they are read.
                socket.startHandshake();
                List<X509Certificate> certificates = new ArrayList<X509Certificate>();
                // The peer chain comes back with the server's own certificate first, followed by
                // its issuers.
                for (Certificate certificate : socket.getSession().getPeerCertificates()) {
                    certificates.add((X509Certificate) certificate);
                }
                return certificates.isEmpty() ? null : certificates;
            }
        } catch (IOException | GeneralSecurityException e) {
            Log.e(LogConst.ERROR, e.toString());
            return null;
        }
    }

    public static KeyStore createKeyStore(List<X509Certificate> certificates)
            throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            // Loading from null starts an empty store; setCertificateEntry on a store that was
            // never loaded throws KeyStoreException.
            keyStore.load(null, null);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
        for (int i = 0; i < certificates.size(); i++) {
            // The aliases are server0, server1 and so on; three certificates give server0 to
            // server2. Each entry is a trusted certificate, so any of them can anchor a chain.
            keyStore.setCertificateEntry("server" + i, certificates.get(i));
        }
        return keyStore;
    }

    public static void storeCertificates(Context context, List<X509Certificate> certificates) {
        // MODE_PRIVATE replaces any earlier file rather than appending to it.
        try (OutputStream out = context.openFileOutput(CERTIFICATES_FILE, Context.MODE_PRIVATE)) {
            for (X509Certificate certificate : certificates) {
                // Base64.DEFAULT breaks lines and ends with a newline, so the END marker starts on
                // its own line, as PEM requires.
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                        + "-----END CERTIFICATE-----\n";
                out.write(pem.getBytes("US-ASCII"));
            }
        } catch (IOException | CertificateException e) {
            // A failure part way through leaves the blocks already written in the file, and the
            // next read parses those.
            Log.e(LogConst.ERROR, e.toString());
        }
    }
}
