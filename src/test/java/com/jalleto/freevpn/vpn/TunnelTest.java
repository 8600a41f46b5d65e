/*
 * Runs FreeVPNService against a tun file and the relays, and tests its private steps one by one.
 * call and set reach private methods and fields by reflection, so renaming them breaks these tests
 * at run time. The end-to-end test checks the tun configuration and that a packet written to the
 * tun comes back through the relay. The others cover relay weighting, a dropped session, tun entry
 * parsing, the cipher against the relay and the disallowed-app check.
 */
package com.jalleto.freevpn.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.ParcelFileDescriptor;

import com.jalleto.freevpn.vpn.crypto.AesPacketCipher;
import com.jalleto.freevpn.vpn.crypto.PacketCipher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import standin.ApiServer;
import standin.Relay;
import standin.ShadowTunBuilder;

/**
 * FreeVPNService between the tun and the relays, and the rules it rests on.
 */
public class TunnelTest extends AppTest {
    // An IPv4 header's first bytes; the rest is padding.
    private static final byte[] IP = {0x45, 0, 0, 20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private static Object call(FreeVPNService service, String name, Object... args) throws Exception {
        // Takes the first declared method with the name, so overloads are not told apart;
        // exceptions thrown inside arrive wrapped in InvocationTargetException.
        for (Method method : FreeVPNService.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void set(FreeVPNService service, String name, Object value) throws Exception {
        Field field = FreeVPNService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(service, value);
    }

    @Test
    public void tunnelCarriesPacketsThroughTheRelays() throws Exception {
        FreeVPN vpn = launch();
        ServiceController<FreeVPNService> service = startTunnel(vpn, connect(vpn));
        // The builder records each setting in order, including one disallowed line per package
        // from the resource list.
        assertEquals(Arrays.asList("address 10.8.0.2/32", "route 0.0.0.0/0", "dns 10.8.0.1",
                "search vpn.example", "mtu 1400", "disallowed com.bittorrent.client",
                "disallowed com.utorrent.client", "session FreeVPN"), ShadowTunBuilder.config);
        Path tun = ShadowTunBuilder.tun.toPath();
        byte[] control = {0, 1, 2, 3};
        // These four bytes are not an IPv4 header, and the final file holds them only once, as
        // written.
        Files.write(tun, control, StandardOpenOption.APPEND);
        Thread.sleep(1000);
        Files.write(tun, IP, StandardOpenOption.APPEND);
        // The 4 control bytes plus the packet as written and as returned: 4 + 2 × 20 = 44 bytes.
        idleUntil(() -> tun.toFile().length() >= control.length + 2 * IP.length);
        // The extra half second lets any further write land before the exact comparison.
        Thread.sleep(500);
        ByteBuffer expected = ByteBuffer.allocate(control.length + 2 * IP.length).put(control).put(IP).put(IP);
        assertArrayEquals(expected.array(), Files.readAllBytes(tun));

        // A second start command replaces the worker, and the old one's teardown leaves the
        // service running for it.
        File first = ShadowTunBuilder.tun;
        // startId 2 replaces the worker; a new tun file appears and the status returns to
        // connected.
        service.startCommand(0, 2);
        idleUntil(() -> ShadowTunBuilder.tun != first && text(vpn, R.id.status).equals("Connected"));
        // The old worker's teardown did not stop the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        idleUntil(() -> text(vpn, R.id.status).equals("Disconnected"));
    }

    @Test
    public void relaysArePickedByWeight() throws Exception {
        FreeVPNService service = Robolectric.buildService(FreeVPNService.class).get();
        DatagramChannel[] channels = {DatagramChannel.open(), DatagramChannel.open(), DatagramChannel.open()};
        set(service, "channels", channels);
        set(service, "addressCount", 3);
        set(service, "probabilities", new int[]{1, 0, 1});
        set(service, "totalProbability", 2);
        // Weights 1, 0 and 1 with a total of 2, so the middle channel must never be picked.
        Set<Object> picked = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            picked.add(call(service, "pickChannel"));
        }
        // After 100 picks, exactly the two weighted channels have been seen.
        assertEquals(new HashSet<>(Arrays.asList(channels[0], channels[2])), picked);
    }

    // A session that came up and then dropped, here on a relay port that is closed, counts as
    // connected, so that run() starts its ten attempts again.
    @Test
    public void droppedSessionCountsAsConnected() throws Exception {
        FreeVPNService service = Robolectric.buildService(FreeVPNService.class).create().get();
        File tun = File.createTempFile("tun", null);
        // One IPv4 header waits in the tun for the session to read; the fields below are set as a
        // start command would set them, with one relay of weight 1.
        Files.write(tun.toPath(), IP);
        set(service, "tunInterface", ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE));
        set(service, "tunConfig", "a,10.8.0.2,32");
        set(service, "lastConfig", "a,10.8.0.2,32");
        set(service, "addressCount", 1);
        set(service, "probabilities", new int[]{1});
        set(service, "totalProbability", 1);
        set(service, "cipher", new AesPacketCipher(ApiServer.key, ApiServer.iv));
        // A socket is opened and closed to get a local port with nothing listening on it.
        DatagramSocket closed = new DatagramSocket();
        InetSocketAddress relay = new InetSocketAddress("127.0.0.1", closed.getLocalPort());
        closed.close();
        // The cast passes the array as one argument; without it, the varargs call would spread the
        // addresses into separate arguments.
        assertEquals(true, call(service, "tunnel", (Object) new InetSocketAddress[]{relay}));
    }

    @Test
    public void badTunEntryIsNamed() throws Exception {
        FreeVPNService service = Robolectric.buildService(FreeVPNService.class).get();
        try {
            // Entries are separated by spaces; the second one lacks its prefix length.
            call(service, "establishInterface", "a,10.8.0.2,32 a,10.8.0.3");
            throw new AssertionError("accepted");
        } catch (InvocationTargetException e) {
            // The message names the whole bad entry.
            assertEquals("Bad parameter: a,10.8.0.3", e.getCause().getMessage());
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void cipherMatchesTheRelay() throws Exception {
        PacketCipher cipher = new AesPacketCipher(ApiServer.key, ApiServer.iv);
        // Only the first 20 of the 32767 bytes are encrypted, since length, not capacity, bounds
        // the input.
        ByteBuffer packet = ByteBuffer.allocate(32767).put(IP);
        assertArrayEquals(IP, Relay.crypt(Cipher.DECRYPT_MODE, cipher.encrypt(packet, IP.length).array()));
        byte[] sealed = Relay.crypt(Cipher.ENCRYPT_MODE, IP);
        // clear puts the position back at 0, so sealed lands at the array's start, where apply
        // reads from.
        packet.clear();
        assertArrayEquals(IP, cipher.decrypt(packet.put(sealed), sealed.length).array());
    }

    @Test
    public void disallowedAppIsSeenRunning() throws Exception {
        FreeVPN vpn = launch();
        panelShown(vpn);
        ShadowActivityManager manager = shadowOf(vpn.getSystemService(ActivityManager.class));
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                vpn.getPackageName(), 1, new String[]{vpn.getPackageName()});
        manager.setProcesses(List.of(own));
        // With only this app running, nothing from the list is found.
        assertFalse(FreeVPN.isDisallowedAppRunning());
        manager.setProcesses(List.of(own, new ActivityManager.RunningAppProcessInfo(
                "torrent", 2, new String[]{"com.utorrent.client"})));
        // A process holding a listed package is found.
        assertTrue(FreeVPN.isDisallowedAppRunning());
    }
}
