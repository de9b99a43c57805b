package com.zallador.controlplane.agentsdk.api.client.http;

/**
 * Thrown when a request cannot be sent or its response cannot be read.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, for logging and inspection.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
