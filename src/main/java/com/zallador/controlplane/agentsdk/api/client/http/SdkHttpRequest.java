/*
 * Holds the URL, headers, body, TLS material, timeout, retry settings and response form for one
 * call, gathered by a Builder and fixed in final fields when build() runs. The URL is the
 * Builder's only constructor argument; every other setting may stay null, and null is what the
 * client reads as "fall back". The request has no setters, so one instance can be passed to
 * several execute methods.
 */
package com.zallador.controlplane.agentsdk.api.client.http;

import com.zallador.controlplane.agentsdk.api.config.TlsConfig;
import com.zallador.controlplane.agentsdk.model.ResponseType;

import java.util.Map;

/**
 * One HTTP request. Settings left null fall back to the client's {@code HttpConnectionConfig},
 * then to the client's defaults.
 */
public final class SdkHttpRequest {

    /**
     * Kept exactly as given to the Builder; no check for null or syntax is made here.
     */
    private final String url;
    private final Map<String, String> headers;
    /**
     * Typed as Object, so how it is written out is up to the client; the tests leave it null for
     * GET and DELETE.
     */
    private final Object body;
    private final TlsConfig tlsConfig;
    /**
     * A boxed Integer, so null can mean unset and stays distinct from an explicit 0.
     */
    private final Integer connectionTimeout;
    /**
     * Counts retries after the first attempt: in the client tests, a value of 2 here gives three
     * calls even though the client config says 1.
     */
    private final Integer maxRetries;
    private final Integer retryInterval;
    /**
     * STREAM gives an InputStream body and STRING gives a String; null leaves the choice to the
     * client.
     */
    private final ResponseType responseType;

    private SdkHttpRequest(Builder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.body = builder.body;
        this.tlsConfig = builder.tlsConfig;
        this.connectionTimeout = builder.connectionTimeout;
        this.maxRetries = builder.maxRetries;
        this.retryInterval = builder.retryInterval;
        this.responseType = builder.responseType;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public TlsConfig getTlsConfig() {
        return tlsConfig;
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

    public ResponseType getResponseType() {
        return responseType;
    }

    /**
     * Builder class for creating instances of {@link SdkHttpRequest}.
     */
    public static class Builder {
        /**
         * Final and set only by the constructor, so every Builder has its URL before any other
         * setting is made.
         */
        private final String url;
        private Map<String, String> headers;
        private Object body;
        private TlsConfig tlsConfig;
        private Integer connectionTimeout;
        private Integer maxRetries;
        private Integer retryInterval;
        private ResponseType responseType;

        public Builder(String url) {
            this.url = url;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /** The body sent by POST and PUT. */
        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        /** Overrides the client's TlsConfig for this request. */
        public Builder tlsConfig(TlsConfig tlsConfig) {
            this.tlsConfig = tlsConfig;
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

        public Builder responseType(ResponseType responseType) {
            this.responseType = responseType;
            return this;
        }

        /**
         * Copies the Builder's current values, so the Builder can be changed and built again
         * without affecting requests already built.
         */
        public SdkHttpRequest build() {
            return new SdkHttpRequest(this);
        }
    }
}
