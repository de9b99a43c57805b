/*
 * Client-wide connection settings, built once through the Builder and read by the client whenever
 * a request leaves the matching setting null. Each value is a boxed Integer so that null can mean
 * unset. The Builder starts with all four null, and build() copies them into final fields.
 */
package com.zallador.controlplane.agentsdk.api.config;

/**
 * Connection settings for a client. A null value means the client's default.
 */
public final class HttpConnectionConfig {

    /**
     * SdkHttpRequest has no matching per-request setting, so this can only be set here.
     */
    private final Integer maxConnections;
    private final Integer connectionTimeout;
    /**
     * The client tests set this to 1 and see two calls reach a failing endpoint, so the count
     * leaves out the first attempt.
     */
    private final Integer maxRetries;
    /**
     * Boxed, so an explicit 0, as the retry test uses, stays distinct from unset.
     */
    private final Integer retryInterval;

    private HttpConnectionConfig(Builder builder) {
        this.maxConnections = builder.maxConnections;
        this.connectionTimeout = builder.connectionTimeout;
        this.maxRetries = builder.maxRetries;
        this.retryInterval = builder.retryInterval;
    }

    public Integer getMaxConnections() {
        return maxConnections;
    }

    /** In seconds. */
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public Integer getMaxRetries() {
        return maxRetries;
    }

    /** In seconds. */
    public Integer getRetryInterval() {
        return retryInterval;
    }

    /**
     * Builder class for creating instances of {@link HttpConnectionConfig}.
     */
    public static class Builder {
        private Integer maxConnections;
        private Integer connectionTimeout;
        private Integer maxRetries;
        private Integer retryInterval;

        public Builder maxConnections(Integer maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder connectionTimeout(Integer connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder maxRetries(Integer maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder retryInterval(Integer retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public HttpConnectionConfig build() {
            return new HttpConnectionConfig(this);
        }
    }
}
