package de.prinonor.powerfolder.message;

/**
 * The answer to a Ping.
 */
public class Pong extends Message {
    private static final long serialVersionUID = 1L;
}
