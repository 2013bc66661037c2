/*
 * Reads the server login and address from the configuration when built and wraps the server as a
 * Member that others connect and shut down. The login can later be replaced in memory through
 * setLogin.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.MemberInfo;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Util;

import java.net.InetSocketAddress;

/**
 * The client's side of the server: its login and the server node at SERVER_HOST.
 */
public class ServerClient extends PFComponent {
    private final Member server;
    /**
     * Volatile, so a login set on one thread is seen by threads that read it.
     */
    private volatile String username;
    private volatile String password;

    public ServerClient(Controller controller) {
        super(controller);
        username = ConfigurationEntry.SERVER_CONNECT_USERNAME.getValue(controller);
        password = Util.toString(LoginUtil.deobfuscate(
            ConfigurationEntry.SERVER_CONNECT_PASSWORD_OBF.getValue(controller)));
        String host = ConfigurationEntry.SERVER_HOST.getValue(controller);
        InetSocketAddress address = null;
        // With no SERVER_HOST the address stays null and the server Member cannot connect. The
        // port follows the last colon: "host : 7777" gives host "host" and port 7777 after
        // trimming.
        if (host != null) {
            int colon = host.lastIndexOf(':');
            // createUnresolved does no name lookup here.
            address = InetSocketAddress.createUnresolved(host.substring(0, colon).trim(),
                Integer.parseInt(host.substring(colon + 1).trim()));
        }
        server = new Member(controller, new MemberInfo("server", host, address));
    }

    /**
     * Only in memory: the configuration keeps its saved values.
     */
    public void setLogin(String username, char[] password) {
        this.username = username;
        this.password = Util.toString(password);
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordClearText() {
        return password;
    }

    public Member getServer() {
        return server;
    }
}
