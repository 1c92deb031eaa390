package com.firebase.client.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug logging for one component, through java.util.logging at level FINE.
 */
public class LogWrapper {
    private final Logger logger;

    public LogWrapper(String component) {
        // Named under com.firebase.client., so that parent logger's level controls every
        // component.
        this.logger = Logger.getLogger("com.firebase.client." + component);
    }

    /**
     * Check this first to avoid building messages that FINE would drop.
     */
    public boolean logsDebug() {
        return this.logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        this.logger.fine(message);
    }
}
