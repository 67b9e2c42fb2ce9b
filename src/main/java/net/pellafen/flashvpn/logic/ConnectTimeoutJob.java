/*
 * A daemon thread that sleeps for the given time and then interrupts the connection's thread, but
 * only if that connection is still alive and not yet connected. If this job is interrupted while
 * sleeping, it returns silently, which cancels the timeout.
 */
package net.pellafen.flashvpn.logic;

import net.ralmero.LogUtil;

/**
 * Ends a connection attempt that has not come up in time: interrupting the connection's thread
 * closes the channel it is blocked on.
 */
public class ConnectTimeoutJob extends Thread {
    private final TcpConnection connection;
    private final long millis;

    public ConnectTimeoutJob(TcpConnection connection, long millis) {
        this.connection = connection;
        this.millis = millis;
        // A daemon thread, so a pending timeout never holds up the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
        if (!connection.isConnected() && connection.isAlive()) {
            LogUtil.info("Connection timed out");
            connection.interrupt();
        }
    }
}
