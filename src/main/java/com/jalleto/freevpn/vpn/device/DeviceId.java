/*
 * Reads the id from the uuid file and, when the read comes back empty, makes and stores a new one,
 * so every later call returns the same value.
 */
package com.jalleto.freevpn.vpn.device;

import com.jalleto.freevpn.vpn.PrivateFileStore;

import java.util.UUID;

/**
 * The device's id for the API: a random UUID made on the first call and kept in a private file.
 */
public class DeviceId {
    public static String getUuid() {
        String uuid = PrivateFileStore.getInstance().readFile("uuid");
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            PrivateFileStore.getInstance().writeFile("uuid", uuid);
        }
        return uuid;
    }
}
