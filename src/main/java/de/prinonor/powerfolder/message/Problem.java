package de.prinonor.powerfolder.message;

/**
 * A problem the other side reports; a fatal one ends the connection.
 */
public class Problem extends Message {
    private static final long serialVersionUID = 1L;

    public final String message;
    public final boolean fatal;

    public Problem(String message, boolean fatal) {
        this.message = message;
        this.fatal = fatal;
    }

    @Override
    public String toString() {
        return "Problem" + (fatal ? " (fatal)" : "") + ": " + message;
    }
}
