// Stands in for the VPN gateway: a TLS server on 127.0.0.1 that speaks TcpConnection's frames.
package standin;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Takes a type 1 login {"u","p","v"}, answers the tunnel config from data ("clientIp", "dns",
 * "mtu", "route"), then answers ICMP echo requests to data's "gatewayIp" and drops other packets.
 * Its key is gateway.p12 in stubs/data, or in the folder named by the system property standin.data.
 */
public class GatewayServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final JSONObject data;
    private final BiPredicate<String, String> checkUser;
    private final SSLServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public GatewayServer(int port, JSONObject data, BiPredicate<String, String> checkUser) throws IOException {
        this.data = data;
        this.checkUser = checkUser;
        File p12 = new File(System.getProperty("standin.data", "stubs/data"), "gateway.p12");
        try (InputStream in = new FileInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = (SSLServerSocket) ctx.getServerSocketFactory()
                    .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    daemon(() -> serve(s));
                } catch (IOException ignored) {
                }
            }
        });
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "gateway-standin");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] f = readFrame(in);
            if (f[0] != 1) {
                return;
            }
            JSONObject login = new JSONObject(new String(f, 1, f.length - 1, StandardCharsets.UTF_8));
            if (!checkUser.test(login.optString("u"), login.optString("p"))) {
                return;
            }
            JSONObject reply = new JSONObject().put("ip", data.getString("clientIp"));
            reply.putOpt("dns", data.opt("dns")).putOpt("route", data.opt("route"));
            reply.putOpt("mtu", data.has("mtu") ? String.valueOf(data.get("mtu")) : null);
            send(out, 1, reply.toString().getBytes(StandardCharsets.UTF_8));
            byte[] gateway = InetAddress.getByName(data.getString("gatewayIp")).getAddress();
            while (true) {
                f = readFrame(in);
                byte[] echo = f[0] == 2 ? echoReply(Arrays.copyOfRange(f, 1, f.length), gateway) : null;
                if (echo != null) {
                    send(out, 2, echo);
                }
            }
        } catch (Exception ignored) {
            // end of stream, a bad frame or a refused login: the connection is closed
        } finally {
            clients.remove(s);
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 1 || n > 65536) {
            throw new IOException("bad frame length " + n);
        }
        byte[] f = new byte[n];
        in.readFully(f);
        return f;
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(5 + payload.length).putInt(payload.length + 1)
                .put((byte) type).put(payload).array());
        out.flush();
    }

    /** The echo reply to p when p is an IPv4 ICMP echo request to the gateway, else null. */
    private static byte[] echoReply(byte[] p, byte[] gateway) {
        if (p.length < 28) {
            return null;
        }
        int ihl = (p[0] & 15) * 4;
        int end = Math.min(p.length, ((p[2] & 255) << 8) | (p[3] & 255));
        if ((p[0] & 0xf0) != 0x40 || ihl < 20 || end < ihl + 8 || p[9] != 1 || p[ihl] != 8
                || !Arrays.equals(p, 16, 20, gateway, 0, 4)) {
            return null;
        }
        for (int i = 12; i < 16; i++) {
            byte b = p[i];
            p[i] = p[i + 4];
            p[i + 4] = b;
        }
        p[ihl] = 0;
        checksum(p, 0, ihl, 10);
        checksum(p, ihl, end, ihl + 2);
        return Arrays.copyOf(p, end);
    }

    private static void checksum(byte[] p, int from, int to, int at) {
        p[at] = 0;
        p[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((p[i] & 255) << 8) | (i + 1 < to ? p[i + 1] & 255 : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >>> 16);
        }
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }
}
