/*
 * Encrypts and decrypts tunnel packets with AES in CBC mode with PKCS5 padding, using one key and
 * IV for every packet. Both modes go through apply, which builds a fresh Cipher per call, so no
 * state carries from one packet to the next.
 */
package com.jalleto.freevpn.vpn.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV that the API hands out, taken as their UTF-8 bytes.
 */
public class AesPacketCipher implements PacketCipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesPacketCipher(String key, String iv) {
        // The UTF-8 bytes must be 16, 24 or 32 long for AES and 16 for the IV; other lengths fail
        // in init and surface as IllegalStateException.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
        this.iv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer packet, int length) {
        return apply(Cipher.ENCRYPT_MODE, packet, length);
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer packet, int length) {
        return apply(Cipher.DECRYPT_MODE, packet, length);
    }

    private ByteBuffer apply(int mode, ByteBuffer packet, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            // Reads from arrayOffset, not from the buffer's position, so the buffer must be
            // array-backed with the packet at its start. For example, 20 bytes encrypt to 32, and
            // a decrypt length that is not a multiple of 16 throws.
            return ByteBuffer.wrap(cipher.doFinal(packet.array(), packet.arrayOffset(), length));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
