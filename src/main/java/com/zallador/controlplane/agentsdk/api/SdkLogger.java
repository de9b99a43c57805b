package com.zallador.controlplane.agentsdk.api;

/**
 * Logger that the SDK writes its messages to.
 */
public interface SdkLogger {

    /**
     * Step-by-step detail; the default implementation writes it at FINE, so it is hidden unless
     * the level is lowered.
     */
    void trace(String message);

    void info(String message);

    void error(String message, Throwable throwable);
}
