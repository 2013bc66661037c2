/*
 * Base class that gives each part of the program its controller and a set of logging helpers.
 * Every helper ends in log, which writes to a logger named after the runtime class.
 */
package de.prinonor.powerfolder;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A part of the program: knows its controller and logs under its class name through
 * java.util.logging.
 */
public abstract class PFComponent {
    private final Controller controller;
    /**
     * getClass() gives the concrete subclass, so a Member logs as Member, not as PFComponent.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    protected PFComponent(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Lets callers skip building costly messages when the level is off.
     */
    protected boolean isWarning() {
        return logger.isLoggable(Level.WARNING);
    }

    protected boolean isFine() {
        return logger.isLoggable(Level.FINE);
    }

    protected boolean isFiner() {
        return logger.isLoggable(Level.FINER);
    }

    protected void logSevere(String message) {
        log(Level.SEVERE, message, null);
    }

    protected void logSevere(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    protected void logWarning(String message) {
        log(Level.WARNING, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    protected void logInfo(String message) {
        log(Level.INFO, message, null);
    }

    protected void logFine(String message) {
        log(Level.FINE, message, null);
    }

    protected void logFiner(String message) {
        log(Level.FINER, message, null);
    }

    /**
     * The message is the throwable's toString, or "null" when t is null.
     */
    protected void logFiner(Throwable t) {
        log(Level.FINER, String.valueOf(t), t);
    }

    protected void logFiner(String message, Throwable t) {
        log(Level.FINER, message, t);
    }

    /**
     * Logs under the class name of the component, which the log shows as source.
     */
    private void log(Level level, String message, Throwable t) {
        // logp with the logger's name as source class and no method name sets the source
        // explicitly, so the record does not infer it from the stack, which would point at this
        // helper instead of the caller.
        logger.logp(level, logger.getName(), null, message, t);
    }
}
