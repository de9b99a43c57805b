/*
 * Pins a TLS identity to a single keystore entry. The constructor reads that entry's private key
 * and certificate chain once, and every alias query after that answers with the same alias,
 * whatever key types or issuers are asked for. getPrivateKey and getCertificateChain ignore their
 * alias argument and return the stored values, so the handshake can only use the one named key.
 */
package com.zallador.controlplane.agentsdk.core.client.utils;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that always presents the private key and certificate chain stored under one alias
 * of a keystore, for mutual TLS.
 */
public final class CustomKeyManager extends X509ExtendedKeyManager {

    private final String keyAlias;
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    /**
     * @throws KeyStoreException if the key under the alias cannot be read, also for a wrong key password
     */
    public CustomKeyManager(KeyStore keystore, String keyAlias, String keyPassword)
            throws KeyStoreException, NoSuchAlgorithmException {
        this.keyAlias = keyAlias;
        try {
            // keyPassword must not be null, because toCharArray is called on it. KeyStore.getKey
            // returns null for an alias that is absent, and privateKey is then null.
            this.privateKey = (PrivateKey) keystore.getKey(keyAlias, keyPassword.toCharArray());
        } catch (UnrecoverableKeyException e) {
            // Keeps the original exception as the cause and names the alias in the message.
            throw new KeyStoreException("Cannot recover key " + keyAlias, e);
        }
        Certificate[] chain = keystore.getCertificateChain(keyAlias);
        // Copies the chain into an X509Certificate array, the type the key-manager API returns. A
        // certificate of another type makes Arrays.copyOf throw ArrayStoreException, and an absent
        // alias leaves the chain null.
        this.certificateChain = chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] { keyAlias };
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keyAlias;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return keyAlias;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] { keyAlias };
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyAlias;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return certificateChain;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }
}
