// Stand-in for the product's VPN relay (not rebuilt): UDP on 127.0.0.1. It decrypts each datagram
// with the key and IV that the API stand-in hands out, answers a control packet (first byte 0)
// with a control packet, and sends any other packet back encrypted, as a loopback relay.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Relay extends Thread {
    public final DatagramSocket socket;

    Relay() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public static byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(ApiServer.key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(ApiServer.iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[32767];
        while (true) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                byte[] packet = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(buffer, datagram.getLength()));
                byte[] reply = crypt(Cipher.ENCRYPT_MODE, packet[0] == 0 ? new byte[]{0} : packet);
                socket.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
