/*
 * Base of every message; being serializable lets messages be sent between nodes.
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;

/**
 * What nodes send each other.
 */
public abstract class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // Subclasses without their own toString log by their simple class name, such as Ping.
        return getClass().getSimpleName();
    }
}
