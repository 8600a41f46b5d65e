// Stand-in for the host part of Android's VpnService that Robolectric lacks: protect() of the
// tunnel's datagram sockets answers true, as the system does for a prepared VPN app.
package standin;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // The socket is ignored, while Android's protect() exempts it from the VPN.
        return true;
    }
}
