/*
 * Holds one gateway's connection details (display name, host, port and login) as fixed values. It
 * also holds the TcpConnection now running for that gateway, which the setter can swap at any
 * time.
 */
package net.pellafen.flashvpn.data;

import net.pellafen.flashvpn.logic.TcpConnection;

/**
 * One gateway of the chosen location, with the user's credentials, and the connection that runs it.
 */
public class VpnProfile {
    private final String name;
    private final String gateway;
    private final int port;
    private final String username;
    private final String password;
    /**
     * Volatile because the connection is set and read from different threads. It stays null until
     * setTcpConnection is first called.
     */
    private volatile TcpConnection tcpConnection;

    public VpnProfile(String name, String gateway, int port, String username, String password) {
        this.name = name;
        this.gateway = gateway;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getGateway() {
        return gateway;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public TcpConnection getTcpConnection() {
        return tcpConnection;
    }

    public void setTcpConnection(TcpConnection tcpConnection) {
        this.tcpConnection = tcpConnection;
    }
}
