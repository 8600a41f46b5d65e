/*
 * Contract between the tunnel and its packet encryption, implemented by AesPacketCipher; callers
 * pass a buffer and how many of its leading bytes count.
 */
package com.jalleto.freevpn.vpn.crypto;

import java.nio.ByteBuffer;

/**
 * Cipher for the tunnel's datagrams. Each call works on the first length bytes of the packet and
 * returns a new buffer whose array holds exactly the result.
 */
public interface PacketCipher {
    ByteBuffer encrypt(ByteBuffer packet, int length);

    ByteBuffer decrypt(ByteBuffer packet, int length);
}
