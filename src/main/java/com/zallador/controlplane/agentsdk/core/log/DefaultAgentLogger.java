package com.zallador.controlplane.agentsdk.core.log;

import com.zallador.controlplane.agentsdk.api.SdkLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's default {@link SdkLogger}, writing to {@code java.util.logging}: trace at FINE,
 * info at INFO and error at SEVERE.
 */
public final class DefaultAgentLogger implements SdkLogger {

    private final Logger logger;

    private DefaultAgentLogger(Class<?> clazz) {
        // Named after the class, so java.util.logging levels and handlers set on that name apply,
        // as the client test relies on.
        this.logger = Logger.getLogger(clazz.getName());
    }

    /**
     * @return a logger named after the given class
     */
    public static SdkLogger getInstance(Class<?> clazz) {
        // Returns a new wrapper on each call; java.util.logging shares one Logger per name.
        return new DefaultAgentLogger(clazz);
    }

    @Override
    public void trace(String message) {
        logger.fine(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
