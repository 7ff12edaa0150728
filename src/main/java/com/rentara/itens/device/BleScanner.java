/*
 * Runs a legacy Bluetooth LE scan and keeps a map of devices, keyed by address in first-seen
 * order. Each result is posted to the application's handler, parsed into AdvertisementData and
 * passed to onDeviceFound(). That method updates a known device or admits a new one through the
 * overridable accept() filter, then posts a DeviceFoundEvent on the default EventBus. A one-second
 * Timer, whose presence is what isScanning() reports, prunes devices unseen for 60 seconds each
 * minute, restarts the scan after more than five silent seconds and counts down pauses set by
 * pauseScan().
 */
package com.rentara.itens.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import com.rentara.itens.App;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleScanner {

    private static final String TAG = "d";


    /**
     * Insertion order means getDevices() lists devices in the order they were first accepted;
     * updates do not reorder them.
     */
    protected final LinkedHashMap<String, ScannedDevice> devices = new LinkedHashMap<String, ScannedDevice>();
    protected Timer scanTimer = null;
    /**
     * Seconds since startScan(); a negative value is the pause still remaining from pauseScan().
     */
    protected int elapsedSeconds = 0;
    /**
     * Seconds since the last report of any device; the timer restarts the scan once this exceeds
     * 5.
     */
    protected int idleSeconds = 0;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothAdapter.LeScanCallback scanCallback;

    protected BleScanner() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Results arriving after stopScan() has cleared the timer are dropped; the
                    // rest are parsed and handled on the app handler's thread.
                    if (!isScanning()) return;
                    App.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceFound(device, rssi, parseAdvertisingData(scanRecord));
                        }
                    });
                }
            };
        }
    }

    /**
     * Walks the AD structures of the record. Each starts with a length byte covering the type byte
     * plus payload, so once the type is read length holds the payload size and each case subtracts
     * what it consumes. Any exception, such as a null or truncated record, stops parsing and
     * returns what was filled so far.
     */
    protected AdvertisementData parseAdvertisingData(byte[] scanRecord) {
        final AdvertisementData data = new AdvertisementData();

        try {
            final ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(
                    ByteOrder.LITTLE_ENDIAN);
            // Set before parsing, so it is kept even if a later structure fails.
            data.rawData = scanRecord;
            // More than two bytes must remain to hold a length, a type and at least one payload
            // byte.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                if (length == 0)
                    break;

                byte type = buffer.get();
                length -= 1;
                switch (type) {
                    case 0x01: // Flags
                        // For bytes 02 01 06, length 2 drops to 1 after the type, flags takes 0x06
                        // and length ends at 0.
                        data.flags = buffer.get();
                        length--;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                    case 0x14: // List of 16-bit Service Solicitation UUIDs
                        // The buffer is little-endian: bytes F0 FF give the short 0xFFF0, which
                        // %08x pads into 0000fff0-0000-1000-8000-00805f9b34fb.
                        while (length >= 2) {
                            data.serviceUuids.add(
                                    UUID.fromString(String.format(
                                            "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                    case 0x05: // Complete list of 32 bit service UUIDs
                        while (length >= 4) {
                            data.serviceUuids.add(
                                    UUID.fromString(String.format(
                                            "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                            length -= 4;
                        }
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                    case 0x15: // List of 128-bit Service Solicitation UUIDs
                        while (length >= 16) {
                            // The 16 bytes are little-endian, so the first eight form the least
                            // significant half.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            data.serviceUuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;
                    case 0x08: // Short local device name
                    case 0x09: // Complete local device name
                        byte sb[] = new byte[length];
                        buffer.get(sb, 0, length);
                        length = 0;
                        // Decoded with the platform default charset, with leading and trailing
                        // whitespace and control characters trimmed.
                        data.name = new String(sb).trim();
                        break;
                    case (byte) 0xFF: // Manufacturer Specific Data
                        // The first two payload bytes are the company ID; if nothing follows it,
                        // null is stored under that ID.
                        short companyId = buffer.getShort();
                        length -= 2;
                        byte[] manufacturerData = null;
                        if (length > 0) {
                            manufacturerData = new byte[length];
                            buffer.get(manufacturerData);
                            length = 0;
                        }
                        data.manufacturerData.append(companyId, manufacturerData);
                        break;
                    default:
                        break;
                }
                // Move the buffer to skip unhandled types
                if (length > 0) {
                    ((Buffer) buffer).position(buffer.position() + length);
                }
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Latest sighting of one device; update() replaces rssi and data and refreshes lastSeen.
     */
    public static class ScannedDevice {
        public BluetoothDevice device;
        public int rssi;
        public AdvertisementData data;
        private long lastSeen;

        ScannedDevice(BluetoothDevice device, int rssi, AdvertisementData data)
        {
            this.device = device;
            this.rssi = rssi;
            this.data = data;
            this.lastSeen = System.currentTimeMillis();
        }

        public void update(int rssi, AdvertisementData data)
        {
            this.rssi = rssi;
            this.data = data;
            this.lastSeen = System.currentTimeMillis();
        }

        /**
         * expiry is in seconds: isStale(60) turns true once 60,000 ms have passed since the last
         * sighting.
         */
        boolean isStale(int expiry)
        {
            return System.currentTimeMillis() - lastSeen >= (expiry * 1000);
        }
    }

    public class ScanStartedEvent {
    }

    public class ScanStoppedEvent {
    }

    public class DeviceFoundEvent {
        public ScannedDevice device;

        public DeviceFoundEvent(ScannedDevice device) {
            this.device = device;
        }
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                bluetoothAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return isSupported() && bluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        return scanTimer != null;
    }

    /**
     * Known addresses are updated without calling accept() again; only new ones are filtered, and
     * rejected ones are neither stored nor announced.
     */
    protected synchronized void onDeviceFound(BluetoothDevice device, int rssi, AdvertisementData data) {
        if (device == null) return;

        ScannedDevice found = null;
        if (devices.containsKey(device.getAddress())) {
            found = devices.get(device.getAddress());
            found.update(rssi, data);
        } else {
            found = new ScannedDevice(device, rssi, data);
            if (accept(found)) {
                devices.put(device.getAddress(), found);
            } else {
                found = null;
            }
        }

        // Any report, even a rejected one, counts as activity for the restart check.
        idleSeconds = 0;
        if (found != null) org.greenrobot.eventbus.EventBus.getDefault().post(new DeviceFoundEvent(found));
    }


    protected boolean accept(ScannedDevice found) {
        return true;
    }

    /**
     * Needs Bluetooth on. Resetting elapsedSeconds also cancels a pending pause count; while
     * already scanning, a call only prunes and resets.
     */
    public void startScan() {
        if (!isBluetoothEnabled()) return;
        removeStaleDevices();
        elapsedSeconds = 0;
        if (scanTimer == null) {
            scanTimer = new Timer();
            scanTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // During a pause the count climbs toward zero and the tick returns early, so
                    // nothing is pruned or restarted; after pauseScan(10), the tenth tick brings
                    // it to 0, which prunes and resumes the idle count.
                    elapsedSeconds++;
                    if (elapsedSeconds < 0) return;
                    if (elapsedSeconds % 60 == 0) {
                        removeStaleDevices();
                    }
                    idleSeconds++;
                    // Also resumes scanning after a pause: with the scan stopped no reports
                    // arrive, so this fires within six ticks of the pause ending.
                    if (idleSeconds > 5) {
                        idleSeconds = 0;
                        bluetoothAdapter.stopLeScan(scanCallback);
                        bluetoothAdapter.startLeScan(scanCallback);
                    }
                }
            }, 1000, 1000);
            // The scan starts at once; the timer's first tick comes one second later.
            bluetoothAdapter.startLeScan(scanCallback);
            Log.i(TAG, "startLeScan");
            org.greenrobot.eventbus.EventBus.getDefault().post(new ScanStartedEvent());
        }
    }

    /**
     * Does nothing when Bluetooth LE is unsupported. With Bluetooth off, the timer is still
     * cancelled.
     */
    public void stopScan() {
        if (!isSupported()) return;
        if (scanTimer != null) {
            // Clearing scanTimer makes isScanning() false, so late callbacks are dropped.
            scanTimer.cancel();
            scanTimer = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            Log.i(TAG, "stopLeScan");
            org.greenrobot.eventbus.EventBus.getDefault().post(new ScanStoppedEvent());
        }
    }

    public synchronized void clearDevices() {
        devices.clear();
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while scanning goes on.
     */
    public synchronized ScannedDevice[] getDevices() {
        return devices.values().toArray(new ScannedDevice[devices.size()]);
    }

    /**
     * Stops the scan only if not already paused; a call during a pause just resets the remaining
     * count. Resuming depends on the timer from startScan() counting back up.
     */
    public void pauseScan(int seconds) {
        if (elapsedSeconds >= 0) {
            bluetoothAdapter.stopLeScan(scanCallback);
            Log.i(TAG, "pauseLeScan");
        }
        elapsedSeconds = -seconds;
    }

    /**
     * Keys are collected first and removed afterwards, since removing from the map while iterating
     * its entry set would throw ConcurrentModificationException.
     */
    protected synchronized void removeStaleDevices() {
        Set<String> staleDevices = new HashSet<String>();
        for (Map.Entry<String, ScannedDevice> entry : devices.entrySet()) {
            if (entry.getValue().isStale(60)) {
                staleDevices.add(entry.getKey());
            }
        }
        for (String stale : staleDevices) {
            devices.remove(stale);
        }
    }
}
