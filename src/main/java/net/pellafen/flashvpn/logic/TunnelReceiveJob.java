/*
 * Copies traffic from the TLS channel into the tun interface on its own thread. Each frame read
 * with TcpConnection.readMsg is written out whole as one packet when its type is 2, logged when it
 * is 3, and dropped otherwise. Any error ends the loop and stops the parent connection, which also
 * closes the send side.
 */
package net.pellafen.flashvpn.logic;

import android.os.ParcelFileDescriptor;

import net.ralmero.LogUtil;
import tls.SslSocketChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TunnelReceiveJob extends Thread {
    private ParcelFileDescriptor iface;
    private SslSocketChannel sslTunnel;
    private TcpConnection parentThread;
    public TunnelReceiveJob(TcpConnection parentThread,ParcelFileDescriptor iface, SslSocketChannel sslTunnel) {
        this.parentThread=parentThread;
        this.iface = iface;
        this.sslTunnel=sslTunnel;
    }
    /**
     * Closes the interface and the channel to unblock the read in run, then interrupts the thread.
     * TcpConnection calls this for both helpers whichever one fails, so it can run more than once.
     */
    public void close() {
        if(iface!=null){
            try {
                iface.close();
            } catch (IOException e) {
                LogUtil.error(e);
            }
        }
        if(sslTunnel!=null){
            try {
                sslTunnel.close();
            } catch (IOException e) {
                LogUtil.error(e);
            }
        }
        if(!this.isInterrupted()){
            this.interrupt();
        }
    }
    @Override
    public void run() {
        try {
            // This buffer belongs to this thread alone, and readMsg keeps partial frames in it
            // between calls.
            ByteBuffer tunnelBuf = ByteBuffer.allocate(1680);
            FileOutputStream out = new FileOutputStream(iface.getFileDescriptor());
            while (true){
                var msg=TcpConnection.readMsg(sslTunnel,tunnelBuf);
                if(msg.msgType==2) {
                    out.write(msg.data);
                }else if(msg.msgType==3) {
                    LogUtil.info("Error type, pass now...");
                }
            }
        } catch (Throwable ex) {
            LogUtil.error(ex);
            parentThread.stopConnection();
        }
    }
}
