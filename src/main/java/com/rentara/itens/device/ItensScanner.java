/*
 * Lazily created single scanner whose filter admits a new device only if it has a non-empty name,
 * a non-empty manufacturer entry under key 12357, and both the FFF0 and FFB0 service UUIDs.
 */
package com.rentara.itens.device;

import java.util.UUID;

public class ItensScanner extends BleScanner {
    protected static ItensScanner instance = null;
    public static synchronized ItensScanner getInstance() {
        if (instance == null) {
            instance = new ItensScanner();
        }
        return instance;
    }

    @Override
    protected boolean accept(ScannedDevice found) {
        try {
            if (found == null || found.data == null || found.data.name == null || found.data.name.isEmpty() ||
                    found.data.manufacturerData == null) return false;
            byte[] sn = found.data.manufacturerData.get(12357);
            if (sn == null || sn.length < 1) return false;
            UUID fff0UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
            UUID ffb0UUID = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");
            // Each match nulls its local copy, so both being null means both UUIDs were seen;
            // duplicates do no harm, and any exception rejects the device.
            for (UUID uuid : found.data.serviceUuids) {
                if (uuid.equals(fff0UUID)) {
                    fff0UUID = null;
                } else if (uuid.equals(ffb0UUID)) {
                    ffb0UUID = null;
                }
            }
            return (fff0UUID == null && ffb0UUID == null);
        } catch (Exception ig) {
            ig.printStackTrace();
            return false;
        }
    }
}
