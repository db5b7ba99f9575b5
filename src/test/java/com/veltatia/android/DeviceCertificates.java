/*
 * The device's certificate store, KeyStore "AndroidCAStore", which Android's platform provides and
 * the JVM lacks. It holds the certificates a person installed on the device, under "user:"
 * aliases: the .crt files (PEM or DER) of the folder that the setting device.user.certificates
 * names; without the setting it holds none. Utils.verifyCertificate reads it as it reads the
 * device's.
 */
package com.veltatia.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class DeviceCertificates extends KeyStoreSpi {

    public static final String SETTING = "device.user.certificates";

    private final Map<String, Certificate> certificates = new TreeMap<>();

    /** Makes the store reachable as KeyStore.getInstance("AndroidCAStore"). */
    public static void install() {
        if (Security.getProvider("DeviceCertificates") == null) {
            Provider provider = new Provider("DeviceCertificates", "1.0", "the device's certificate store") {
            };
            provider.put("KeyStore.AndroidCAStore", DeviceCertificates.class.getName());
            Security.insertProviderAt(provider, 1);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        certificates.clear();
        String folder = System.getProperty(SETTING);
        File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.endsWith(".crt"));
        if (files == null) {
            return;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                certificates.put("user:" + file.getName(), factory.generateCertificate(in));
            }
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
            if (entry.getValue().equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // The store holds certificates only, and the app adds none.

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}
