/*
 * Serializable description of a node sent inside messages: its nick, its id and the address at
 * which to reach it.
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Who a node is and where it is reached.
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String nick;
    public final String id;
    /**
     * Null when the node has no known address, as for this node's own info.
     */
    private final InetSocketAddress connectAddress;

    public MemberInfo(String nick, String id, InetSocketAddress connectAddress) {
        this.nick = nick;
        this.id = id;
        this.connectAddress = connectAddress;
    }

    public InetSocketAddress getConnectAddress() {
        return connectAddress;
    }

    @Override
    public String toString() {
        return nick + " (" + id + ")";
    }
}
