/*
 * Copies packets from the tun interface to the TLS channel on its own thread, framing each one the
 * way TcpConnection.readMsg decodes frames. Any read or write error ends the loop and stops the
 * parent connection, which closes both helpers.
 */
package net.pellafen.flashvpn.logic;

import android.os.ParcelFileDescriptor;

import net.ralmero.LogUtil;
import tls.SslSocketChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TunnelSendJob extends Thread {
    private ParcelFileDescriptor iface;
    private SslSocketChannel sslTunnel;
    private TcpConnection parentThread;

    public TunnelSendJob(TcpConnection parentThread, ParcelFileDescriptor iface, SslSocketChannel sslTunnel) {
        this.parentThread=parentThread;
        this.iface = iface;
        this.sslTunnel=sslTunnel;
    }

    /**
     * Closing the interface ends the blocking read in run, and the interrupt comes after.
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
            ByteBuffer tunBuf = ByteBuffer.allocate(1680);

            FileInputStream in = new FileInputStream(iface.getFileDescriptor());

            while (true){
                var buf=new byte[1680];
                // Each read returns at most one packet from the tun device, and a result of 0 or
                // less sends nothing.
                var n= in.read(buf);
                if(n>0) {
                    // The length prefix counts the type byte 2 plus the packet. A 60-byte packet
                    // goes out as 61, then 2, then the 60 bytes, 65 bytes in all, and clear then
                    // readies the buffer for the next packet.
                    tunBuf.putInt(n+1);
                    tunBuf.put((byte) 2);
                    tunBuf.put(buf,0,n);
                    tunBuf.flip();
                    sslTunnel.write(tunBuf);
                    tunBuf.clear();
                }
            }
        } catch (Throwable e) {
            LogUtil.error(e);
            parentThread.stopConnection();
        }
    }
}
