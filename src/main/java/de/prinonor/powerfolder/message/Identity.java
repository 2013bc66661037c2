package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.relay.RelayConnectionHandler;

/**
 * The first message on a connection: who sends it, the magic id of its connection and what the
 * connection supports.
 */
public class Identity extends Message {
    private static final long serialVersionUID = 1L;

    private final MemberInfo memberInfo;
    private final String magicId;
    private final boolean supportsEncryption;
    private final boolean viaRelay;

    /**
     * The controller and the connection are those of the sender; neither is sent.
     */
    public Identity(Controller controller, MemberInfo memberInfo, String magicId,
        boolean supportsEncryption, boolean viaRelay, RelayConnectionHandler handler)
    {
        this.memberInfo = memberInfo;
        this.magicId = magicId;
        this.supportsEncryption = supportsEncryption;
        this.viaRelay = viaRelay;
    }

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public String getMagicId() {
        return magicId;
    }

    @Override
    public String toString() {
        return "Identity " + memberInfo + ", encryption: " + supportsEncryption
            + ", relayed: " + viaRelay;
    }
}
