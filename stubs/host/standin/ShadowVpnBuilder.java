// Stands in for the tun device: a Robolectric shadow of VpnService.Builder whose establish() gives
// one end of a loopback UDP pair, so each read or write is one packet as on a real tun.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the VPN configured. The device side of the pair is where a test writes the packets
 * that apps send and reads what the tunnel delivers.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile ShadowVpnBuilder last;
    @RealObject
    private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowedApps = new ArrayList<>();
    private final List<String> disallowedApps = new ArrayList<>();
    private int mtu;
    private String session;
    private DatagramChannel device;

    /** The builder that established last, or null. */
    public static ShadowVpnBuilder last() {
        return last;
    }

    /** Forgets the last builder; static state outlives a test in the same sandbox. */
    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address is kept as given, with no check, whereas Android's Builder parses it and
        // throws IllegalArgumentException for a malformed address or prefix length.
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept, zero or negative too, whereas Android's Builder throws
        // IllegalArgumentException for an MTU below 1.
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        // No package lookup and no check against disallowed apps, so both lists can fill, whereas
        // Android throws NameNotFoundException for an unknown package and
        // UnsupportedOperationException once disallowed apps were added.
        allowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // A descriptor is always returned, whereas Android's establish returns null when the
            // app is not prepared.
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            device = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            tun.connect(device.getLocalAddress());
            device.connect(tun.getLocalAddress());
            ParcelFileDescriptor pfd = new Tun((FileDescriptor) field(tun.getClass(), "fd").get(tun), tun, device);
            last = this;
            return pfd;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "10.8.0.2/32" for each address. */
    public List<String> getAddresses() {
        return addresses;
    }

    /** "0.0.0.0/0" for each route. */
    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    public List<String> getAllowedApps() {
        return allowedApps;
    }

    public List<String> getDisallowedApps() {
        return disallowedApps;
    }

    /** 0 when not set. */
    public int getMtu() {
        return mtu;
    }

    public String getSession() {
        return session;
    }

    /** The device side: one packet per read or write; closed with the descriptor. */
    public DatagramChannel device() {
        return device;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static final class Tun extends ParcelFileDescriptor {
        private final FileDescriptor fd;
        private final DatagramChannel tun;
        private final DatagramChannel device;

        Tun(FileDescriptor fd, DatagramChannel tun, DatagramChannel device) {
            super(fd);
            this.fd = fd;
            this.tun = tun;
            this.device = device;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        /**
         * A datagram to the closed device side draws an ICMP error that ends a blocked read. The
         * descriptor is then marked invalid, so later reads and writes fail instead of reaching a
         * file that reuses its number.
         */
        @Override
        public synchronized void close() throws IOException {
            if (!tun.isOpen()) {
                return;
            }
            device.close();
            try {
                tun.write(ByteBuffer.allocate(1));
            } catch (IOException ignored) {
            }
            tun.close();
            try {
                field(FileDescriptor.class, "fd").setInt(fd, -1);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }
}
