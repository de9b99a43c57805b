package com.zallador.controlplane.agentsdk.api.client.http;

/**
 * Status code, status message and body of an HTTP response.
 */
public final class SdkHttpResponse {

    /**
     * Any code the server sent, such as 599 or 299, not only the standard ones.
     */
    private final int statusCode;
    /**
     * The reason phrase, for example "OK" for 200 or "Not Found" for 404.
     */
    private final String statusMessage;
    private final Object body;

    private SdkHttpResponse(Builder builder) {
        this.statusCode = builder.statusCode;
        this.statusMessage = builder.statusMessage;
        this.body = builder.body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * @return a String, or an InputStream for {@code ResponseType.STREAM}
     */
    public Object getBody() {
        return body;
    }

    /**
     * Builder class for creating instances of {@link SdkHttpResponse}.
     */
    public static class Builder {
        private final int statusCode;
        private String statusMessage;
        private Object body;

        /**
         * The status code is the only value needed; the message and body may stay null.
         */
        public Builder(int statusCode) {
            this.statusCode = statusCode;
        }

        public Builder statusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        public SdkHttpResponse build() {
            return new SdkHttpResponse(this);
        }
    }
}
