package de.prinonor.powerfolder.message;

/**
 * Says whether the identity of the other side was accepted.
 */
public class IdentityReply extends Message {
    private static final long serialVersionUID = 1L;

    public final boolean accepted;

    private IdentityReply(boolean accepted) {
        this.accepted = accepted;
    }

    public static IdentityReply accept() {
        return new IdentityReply(true);
    }

    @Override
    public String toString() {
        return "IdentityReply accepted: " + accepted;
    }
}
