/*
 * Holds the six strings that locate and unlock TLS key material, set through the Builder and fixed
 * by build(). The truststore pair decides which peers are accepted. The keystore pair, with an
 * alias and that entry's own password, matches the three arguments CustomKeyManager takes to pick
 * a client key. Nothing is checked at build time: a missing file or a wrong password only shows up
 * when a client uses the config, which is why the TLS tests expect a ConnectionException at that
 * point.
 */
package com.zallador.controlplane.agentsdk.api.config;

/**
 * Key material for HTTPS. A truststore is always needed; a keystore, key alias and key password
 * turn on mutual TLS.
 */
public final class TlsConfig {

    /**
     * A file-system path; the tests pass the on-disk path of a test resource.
     */
    private final String truststorePath;
    private final String truststorePassword;
    private final String keystorePath;
    /**
     * Unlocks the keystore file. keyPassword unlocks the single entry inside it, and the two may
     * differ.
     */
    private final String keystorePassword;
    /**
     * Names the one entry whose key and chain are presented; when a keystore holds several
     * entries, as in the TLS tests, this decides which identity the server sees.
     */
    private final String keyAlias;
    private final String keyPassword;

    private TlsConfig(Builder builder) {
        this.truststorePath = builder.truststorePath;
        this.truststorePassword = builder.truststorePassword;
        this.keystorePath = builder.keystorePath;
        this.keystorePassword = builder.keystorePassword;
        this.keyAlias = builder.keyAlias;
        this.keyPassword = builder.keyPassword;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    /**
     * Builder class for creating instances of {@link TlsConfig}.
     */
    public static class Builder {
        private String truststorePath;
        private String truststorePassword;
        private String keystorePath;
        private String keystorePassword;
        private String keyAlias;
        private String keyPassword;

        public Builder truststorePath(String truststorePath) {
            this.truststorePath = truststorePath;
            return this;
        }

        public Builder truststorePassword(String truststorePassword) {
            this.truststorePassword = truststorePassword;
            return this;
        }

        public Builder keystorePath(String keystorePath) {
            this.keystorePath = keystorePath;
            return this;
        }

        public Builder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        public Builder keyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
            return this;
        }

        public Builder keyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        /**
         * Takes a snapshot of the Builder's current values, so the same Builder can be built again
         * after further setter calls.
         */
        public TlsConfig build() {
            return new TlsConfig(this);
        }
    }
}
