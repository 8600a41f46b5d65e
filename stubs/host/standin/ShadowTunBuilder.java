// Stand-in for Android's tun device (VpnService.Builder's host part, not rebuilt): the String forms
// record the configuration in config (a run clears it), and establish() gives a descriptor over a plain file, tun,
// that reads no packet once it is read to its end, like Android's non-blocking tun. A run puts
// packets in by appending to the file and finds what the service wrote back after them.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static final List<String> config = new CopyOnWriteArrayList<>();
    public static volatile File tun;
    @RealObject
    private VpnService.Builder builder;

    /**
     * Nothing is checked here, while Android's Builder throws IllegalArgumentException for an
     * invalid address, prefix length or MTU.
     */
    private VpnService.Builder record(String entry) {
        config.add(entry);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        return record("search " + domain);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallowed " + packageName);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This always gives a descriptor, while Android's establish() returns null when the app is
        // not prepared.
        tun = File.createTempFile("tun", null);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
