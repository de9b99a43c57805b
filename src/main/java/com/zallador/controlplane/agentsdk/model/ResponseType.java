package com.zallador.controlplane.agentsdk.model;

/**
 * How the body of a response is handed back: as a String or as an InputStream.
 */
public enum ResponseType {
    STRING,
    /**
     * Raw bytes are handed back unchanged, even bytes that a String conversion could alter.
     */
    STREAM
}
