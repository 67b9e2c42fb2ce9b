/*
 * Runs one TLS-over-TCP VPN session on its own thread. It connects a protected socket to the
 * profile's gateway, sends a JSON login frame, and builds the tun interface from the JSON reply.
 * Traffic then flows through two helper threads, TunnelSendJob (tun to socket) and
 * TunnelReceiveJob (socket to tun), which share the interface and the TLS channel. Every message
 * on the channel is a 4-byte big-endian length, then a type byte and the payload; the length
 * counts the type byte plus the payload. readMsg decodes these frames both for the handshake and
 * for the receive thread. When both helpers end, the stopFromUser flag chooses between reporting
 * DISABLED and asking the service to reconnect.
 */
package net.pellafen.flashvpn.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import net.ralmero.AppExclusionList;
import net.ralmero.LogUtil;
import tls.SslSocketChannel;
import tls.TlsException;
import net.ralmero.TrustedCertificates;

import settings.VpnConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.galvovel.core.activity.MainActivity;
import org.galvovel.core.logic.CharonVpnService;
import org.galvovel.core.logic.VpnStateService;
import net.pellafen.flashvpn.data.VpnProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpConnection extends Thread {
    /* local tun interface description */
    private ParcelFileDescriptor iface = null;
    private final CharonVpnService mVpnService;
    private final VpnProfile vpnProfile;
    /**
     * Set true only after the helper threads start. run(SocketAddress) returns it, so a session
     * that got that far still reports true after it later drops.
     */
    private boolean connected = false;
    /**
     * Set by stopConnection(boolean) before the helpers are closed. run(SocketAddress) reads it
     * after both joins to choose DISABLED over a reconnect.
     */
    private boolean stopFromUser = false;
    private VpnConfig config;
    /**
     * Both helpers stay null until the handshake succeeds, and stopConnection checks for that.
     */
    private TunnelSendJob tunnelSendThread = null;
    private TunnelReceiveJob tunnelReceiveThread = null;

    public TcpConnection(CharonVpnService mVpnService, VpnProfile vpnProfile,VpnConfig config) {
        this.mVpnService = mVpnService;
        this.vpnProfile = vpnProfile;
        this.vpnProfile.setTcpConnection(this);//Pass this connection to the vpn profile
        this.config = config;
    }
    /**
     * Builds the login body as compact JSON with keys u, p and v, holding the profile's username
     * and password and the fixed value "1". handshake sends it as a type 1 frame.
     */
    private String buildRequest() throws JSONException {
        JSONObject req=new JSONObject();
        req.put("u", vpnProfile.getUsername());
        req.put("p", vpnProfile.getPassword());
        req.put("v", "1");
        return req.toString();
    }
    /* restricts the VPN to the allowed apps, or excludes the listed ones */
    private synchronized void configAllowApps(VpnService.Builder builder) {
        // The per-app allow and disallow calls exist only from API 21, so on older devices no app
        // filter is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // exclude the packages of the exclusion list
        if (!config.isAllowlistMode()) {
            // Exclusion mode disallows each listed package, and a package that is not installed is
            // skipped. This branch returns before any allow call, because the builder rejects a
            // mix of allowed and disallowed apps.
            for (String app : AppExclusionList.getExcludedPackages()) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            // The service's own package is disallowed only when isSelfExcluded() returns true.
            if (config.isSelfExcluded()) {
                try {
                    builder.addDisallowedApplication(mVpnService.getPackageName());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return;
        }

        // In allowlist mode an app on both lists stays out, because the exclusion list wins.
        Set<String> excluded = AppExclusionList.getExcludedPackages();
        for (String app : this.config.getAllowedApps()) {
            if (!excluded.contains(app)) {
                try {
                    builder.addAllowedApplication(app);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        // The system and service packages below are added after the user's apps. Each one has its
        // own try, so a missing package does not stop the rest.
        try {
            /* include system services */
            builder.addAllowedApplication("android");
        } catch (Exception ignored) {
        }
        try {
            builder.addAllowedApplication("com.google.android.gsf.login");
        } catch (Exception ignored) {
        }
        try {
            builder.addAllowedApplication("com.google.android.gsf");
        } catch (Exception ignored) {
        }
        try {
            builder.addAllowedApplication("com.google.android.gms");
        } catch (Exception ignored) {
        }
        try {
            /* download service */
            builder.addAllowedApplication("com.android.providers.downloads");
        } catch (Exception ignored) {
        }
        try {
            /* download UI */
            builder.addAllowedApplication("com.android.providers.downloads.ui");
        } catch (Exception ignored) {
        }
    }
    private ParcelFileDescriptor configure(String json) throws JSONException {
        VpnService.Builder builder = mVpnService.new Builder();

        JSONObject reply=new JSONObject(json);
        // Configure the TUN and get the interface.
        builder.addAddress(reply.getString("ip"), 32);
        if(reply.has("route")){
            String[] rts=reply.getString("route").split(" ");
            for(String r:rts){
                // Double spaces give empty tokens, which are skipped. An entry without "/" throws
                // on parts[1].
                if(r.length()>0){
                    String[]parts= r.split("/");
                    builder.addRoute(parts[0], Integer.parseInt(parts[1]));
                }
            }
        }else {
            builder.addRoute("0.0.0.0", 0);//default route
        }
        if(reply.has("dns")){
            String[] dnss=reply.getString("dns").split(" ");
            for(String r:dnss){
                if(r.length()>0) builder.addDnsServer(r);
            }
        }else {//set default dns server if not provided
            builder.addDnsServer("8.8.8.8");
        }
        // mtu is read as a string and then parsed, so a non-numeric value throws
        // NumberFormatException, and run(SocketAddress) turns that into a generic error.
        if(reply.has("mtu"))
            builder.setMtu(Integer.parseInt(reply.getString("mtu")));
        // App rules have to be on the builder before establish is called below.
        configAllowApps(builder);
        // Create a configure intent for the VPN
        Context ctx=this.mVpnService.getApplicationContext();
        PendingIntent configureIntent = PendingIntent.getActivity(
                ctx, 0, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSession(vpnProfile.getName())
                .setConfigureIntent(configureIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // establish runs under the service's monitor, so it is serialized with other code that
        // synchronizes on the same service.
        synchronized (mVpnService) {
            return builder.establish();
        }
    }

    /**
     * Writes the login frame into readBuf and sends it. It then reuses the same emptied buffer to
     * read the one reply, which must be type 1 and carry the JSON that configure turns into the
     * interface. For example, a 30-byte request goes out as the prefix 31, the type byte 1 and the
     * 30 bytes, 35 bytes in all.
     */
    private ParcelFileDescriptor handshake(SslSocketChannel sslSocket, ByteBuffer readBuf) throws IOException, JSONException {
        // send request
        byte[] req=buildRequest().getBytes(StandardCharsets.UTF_8);
        readBuf.put(ByteBuffer.allocate(4).putInt(req.length+1).array());
        readBuf.put((byte) 1);
        readBuf.put(req);
        readBuf.flip();
        Log.i("TTTT","sending data...");
        readBuf.position(0);
        sslSocket.write(readBuf);
        // clear leaves the buffer empty and in write mode, which is the state readMsg expects.
        readBuf.clear();
        var msg=readMsg(sslSocket,readBuf);
        if(msg.msgType!=1) {
            throw new IOException("Error message type");
        }
        return configure(new String(msg.data,StandardCharsets.UTF_8));
    }

    /**
     * Reads from the channel into readBuf until at least l bytes sit at its start. Bytes already
     * there from an earlier read count, so the method may read nothing. A negative read means end
     * of stream and throws an unchecked RuntimeException, which run(SocketAddress) and both helper
     * threads catch as Throwable.
     */
    public static void readMoreDataIfNotEnough(SslSocketChannel sslSocket, ByteBuffer readBuf,int l) throws ClosedChannelException, SSLException, TlsException {
        while (readBuf.position()<l) {
            int n= sslSocket.read(readBuf);
            if(n<0) {
                throw new RuntimeException("no data to read, disconnecting...");
            }
        }
    }

    /**
     * Decodes one frame from a buffer kept in write mode, with its unread data starting at index
     * 0. The length is peeked with an absolute getInt, so the position does not move, and a length
     * of 0, a negative length or one above 1800 fails at once. Once the frame is taken out,
     * compact moves any bytes of the next frame that came in the same read to the front, where the
     * next call finds them.
     */
    public static SuperMsg readMsg(SslSocketChannel sslSocket, ByteBuffer readBuf) throws IOException {
        readMoreDataIfNotEnough(sslSocket,readBuf,4);
        int length = readBuf.getInt(0);
        if(length<=0) {
            throw new IOException("msg length exception "+length);
        }
        if(length>1800) {
            throw new IOException("msg length exception "+length);
        }
        // For example, length = 5 waits for 9 bytes: the 4-byte prefix, the type byte and 4 payload
        // bytes.
        readMoreDataIfNotEnough(sslSocket,readBuf,4+length);
        readBuf.flip();
        readBuf.getInt();
        SuperMsg msg=new SuperMsg();
        msg.msgType=readBuf.get();
        // length counts the type byte, so the payload is one byte shorter, and a length of 1 gives
        // an empty payload.
        byte[] payload=new byte[length-1];
        readBuf.get(payload);
        msg.data=payload;
        //switch back to write mode after read
        readBuf.compact();
        return msg;
    }

    /**
     * Runs one session end to end and returns whether the tunnel came up. It blocks until both
     * helper threads finish, then reports DISABLED or asks for a reconnect. Failures are turned
     * into service error states instead of being thrown.
     */
    private boolean run(SocketAddress remote) throws IOException, InterruptedException {
        connected=false;
        ConnectTimeoutJob timeoutJob=new ConnectTimeoutJob(this,15000);
        timeoutJob.start();
        try (SocketChannel transport = SocketChannel.open()) {
            var sslContext= TrustedCertificates.createSslContext();
            // protect must run before connect so that the tunnel's own socket bypasses the VPN.
            // Without it, the socket's packets would be routed back into the tun interface.
            if (!mVpnService.protect(transport.socket())) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }

            transport.connect(remote);
            transport.configureBlocking(true);
            try (SslSocketChannel sslSocket = SslSocketChannel.create(transport,sslContext)
                    .handshake()) {
                iface = handshake(sslSocket, ByteBuffer.allocate(1680));

                // The helpers need the interface, which exists only once the login reply has been
                // handled.
                tunnelSendThread = new TunnelSendJob(this, iface, sslSocket);
                tunnelSendThread.start();
                tunnelReceiveThread = new TunnelReceiveJob(this, iface, sslSocket);
                tunnelReceiveThread.start();
                connected = true;
                mVpnService.setState(VpnStateService.State.CONNECTED);
                mVpnService.setLastConnectionTime(System.currentTimeMillis());
                // A helper that fails calls stopConnection, which closes the interface and the
                // channel under the other helper as well, so both joins return once either side
                // ends.
                tunnelReceiveThread.join();
                tunnelSendThread.join();
                //If stop by user, set disabled, else tryReconnectTcp
                if (stopFromUser) {
                    mVpnService.setState(VpnStateService.State.DISABLED);
                } else {
                    mVpnService.tryReconnectTcp();
                }
            }
        } catch (SocketException ex) {
            LogUtil.error(ex);
            mVpnService.tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
        } catch (Throwable ex) {
            LogUtil.error(ex);
            mVpnService.setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR, true);
        } finally {
            // Closes the interface on every exit path, even after the helpers have already closed
            // it.
            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException e) {
                    LogUtil.error(e);
                }
            }
        }
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void run() {
        try {
            LogUtil.info("TcpConnection starting");
            // InetSocketAddress resolves the gateway name here. It throws IllegalArgumentException
            // for a port outside 0 to 65535, which the catch below logs.
            run(new InetSocketAddress(vpnProfile.getGateway(), vpnProfile.getPort()));
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            LogUtil.info("Connection failed, exiting");
            LogUtil.error(e);
        }
    }

    /**
     * Closes both helpers, which closes the shared interface and TLS channel and unblocks their
     * reads. A helper that is still null because the handshake has not finished is skipped.
     */
    public void stopConnection() {
        if(tunnelSendThread!=null) tunnelSendThread.close();
        if(tunnelReceiveThread!=null) tunnelReceiveThread.close();
    }

    /**
     * The flag is set before anything is closed, so run(SocketAddress) already sees it when the
     * helpers end and wake it.
     */
    public void stopConnection(boolean stopFromUser) {
        this.stopFromUser = stopFromUser;
        stopConnection();
    }

}
