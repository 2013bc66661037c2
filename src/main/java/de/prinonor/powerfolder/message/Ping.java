package de.prinonor.powerfolder.message;

/**
 * Asks the other side for a Pong, to keep the connection alive.
 */
public class Ping extends Message {
    private static final long serialVersionUID = 1L;
}
