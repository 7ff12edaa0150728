package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for an iTENS nerve stimulator (and, set up otherwise, for a foreign BLE device) as the
 * app meets it through the stand-in Bluetooth shadows. It is not the real device: it advertises,
 * takes GATT connections, keeps its own state, answers each command frame from that state and runs
 * the firmware update mode. Everything it tells the app goes out on the main looper. The calls at
 * the end are what a person does to a real device.
 */
public class DeviceStandIn {
    static final int COMPANY_ID = 0x3045;
    static final UUID CCC = uuid(0x2902);
    static final UUID FFE0 = uuid(0xFFE0), FFE4 = uuid(0xFFE4), FFE5 = uuid(0xFFE5), FFE9 = uuid(0xFFE9);
    static final UUID FF90 = uuid(0xFF90), FF91 = uuid(0xFF91), FF92 = uuid(0xFF92);
    static final UUID S5000 = uuid(0x5000), C5001 = uuid(0x5001), C5002 = uuid(0x5002), C5003 = uuid(0x5003), C5004 = uuid(0x5004);
    /** What a device must find in the unlock value, once decoded with its token. */
    static final byte[] UNLOCK = {0x57, (byte) 0xbb, 0x36, 0x52};

    private static final List<DeviceStandIn> inRange = new ArrayList<>();
    private static final Random random = new Random();

    public final String address;
    public final String advertisedName;
    protected final int[] advertisedUuids;
    /** Text serial sent as manufacturer data (device A); null for binary data or none. */
    protected final String serialText;
    protected final boolean binaryData;
    protected final boolean updateService;

    // Settings of the stand-in
    public int version = 0x0102;
    public int revision = 4;
    public int hardwareMode = 0;
    public boolean hasFfe0 = true;
    public boolean refusesConnections = false;
    public boolean reachable = true;
    /** Checks the unlock value against a token other than the one it handed out, so it never matches. */
    public boolean rejectsUnlock = false;

    // Device state
    public String name = "iTENS";
    public int battery = 4;
    public boolean on = true;
    public int mode, intensity1, intensity2, outputType = 1, waveform, pulseRate = 100, pulseWidth = 200;
    public int timer = 30, remaining = 30, phase, interval;
    public boolean paused, muted;
    /** Every command frame received on FFE9, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    protected StandInBluetoothGatt link;
    protected byte[] token;
    protected int newVersion = -1, newRevision;
    protected final Handler main = new Handler(Looper.getMainLooper());

    public DeviceStandIn(String address, String advertisedName, int[] advertisedUuids, String serialText,
                         boolean binaryData, boolean updateService) {
        this.address = address;
        this.advertisedName = advertisedName;
        this.advertisedUuids = advertisedUuids;
        this.serialText = serialText;
        this.binaryData = binaryData;
        this.updateService = updateService;
    }

    /** Device A: an iTENS with a text serial and no update service. */
    public static DeviceStandIn deviceA() {
        return new DeviceStandIn("00:11:22:33:44:A1", "iTENS", new int[]{0xFFF0, 0xFFB0}, "EM00001234", false, false);
    }

    /** Device B: an iTENS with binary manufacturer data and the update service. */
    public static DeviceStandIn deviceB() {
        return new DeviceStandIn("00:11:22:33:44:B2", "iTENS", new int[]{0xFFF0, 0xFFB0, 0x5000}, null, true, true);
    }

    /** Device C: a foreign band with none of the iTENS services. */
    public static DeviceStandIn deviceC() {
        return new DeviceStandIn("00:11:22:33:44:C3", "Band", new int[]{0x180D}, null, false, false);
    }

    /** Puts devices A, B and C back in range, each in its starting state. */
    public static synchronized void reset() {
        inRange.clear();
        inRange.add(deviceA());
        inRange.add(deviceB());
        inRange.add(deviceC());
    }

    public static synchronized List<DeviceStandIn> inRange() {
        if (inRange.isEmpty()) {
            reset();
        }
        return new ArrayList<>(inRange);
    }

    public static synchronized void bringInRange(DeviceStandIn device) {
        inRange();
        inRange.add(device);
    }

    public static DeviceStandIn find(String address) {
        for (DeviceStandIn device : inRange()) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }

    // region advertising

    /** The advertisement record: flags, complete 16-bit UUID list, complete name, manufacturer data. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(1 + 2 * advertisedUuids.length);
        out.write(0x03);
        for (int uuid : advertisedUuids) {
            out.write(uuid & 0xff);
            out.write(uuid >> 8);
        }
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.UTF_8);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        byte[] data = manufacturerData();
        if (data != null) {
            out.write(3 + data.length);
            out.write(0xFF);
            out.write(COMPANY_ID & 0xff);
            out.write(COMPANY_ID >> 8);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    protected byte[] manufacturerData() {
        if (serialText != null) {
            return serialText.getBytes(StandardCharsets.US_ASCII);
        }
        if (binaryData) {
            // version u16 LE, statusFlagB, statusFlagA, batteryFlagA, revision, hardwareMode
            return new byte[]{(byte) version, (byte) (version >> 8), 0, 0, (byte) battery, (byte) revision, (byte) hardwareMode};
        }
        return null;
    }

    // endregion

    // region GATT side, called by the shadows

    void connectRequested(final StandInBluetoothGatt gatt) {
        if (!reachable) {
            return;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!reachable || gatt.isClosed()) {
                    return;
                }
                if (refusesConnections) {
                    gatt.connectionChanged(133, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                link = gatt;
                token = null;
                gatt.connectionChanged(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        }, 150);
    }

    /** The app closed its end. A close after the image's version record ends the update. */
    void closed(StandInBluetoothGatt gatt) {
        if (gatt != link) {
            return;
        }
        link = null;
        if (hardwareMode == 0xff && newVersion >= 0) {
            version = newVersion;
            revision = newRevision;
            hardwareMode = 0;
            newVersion = -1;
        }
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (hasFfe0) {
            services.add(service(FFE0, characteristic(FFE4, BluetoothGattCharacteristic.PROPERTY_NOTIFY, true)));
        }
        services.add(service(FFE5, characteristic(FFE9, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, false)));
        services.add(service(FF90,
                characteristic(FF91, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, false),
                characteristic(FF92, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, false)));
        if (updateService) {
            int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            services.add(service(S5000,
                    characteristic(C5001, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, false),
                    characteristic(C5002, writeNotify, true), characteristic(C5003, writeNotify, true),
                    characteristic(C5004, writeNotify, true)));
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, boolean ccc) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (ccc) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    byte[] read(UUID uuid) {
        if (uuid.equals(FF91)) {
            return name.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(FF92)) {
            return new byte[]{(byte) interval};
        } else if (uuid.equals(C5001)) {
            token = new byte[4];
            random.nextBytes(token);
            byte[] value = new byte[12];
            value[0] = 1;
            System.arraycopy(token, 0, value, 4, 4);
            return value;
        }
        return new byte[0];
    }

    void write(StandInBluetoothGatt gatt, UUID uuid, byte[] value) {
        if (gatt != link) {
            return;
        }
        if (uuid.equals(FFE9)) {
            command(value);
        } else if (uuid.equals(FF91)) {
            name = new String(value, StandardCharsets.UTF_8).trim();
        } else if (uuid.equals(FF92) && value.length > 0) {
            interval = value[0] & 0xff;
        } else if (uuid.equals(C5001)) {
            unlock(value);
        } else if (uuid.equals(C5002) || uuid.equals(C5003)) {
            record(uuid, value);
        }
    }

    // endregion

    // region protocol

    /** A frame aa bb cmd args... 0d 0a 00 changes the state and is answered with the status. */
    protected void command(byte[] frame) {
        int n = frame.length;
        if (n < 8 || frame[0] != (byte) 0xaa || frame[1] != (byte) 0xbb
                || frame[n - 3] != 0x0d || frame[n - 2] != 0x0a || frame[n - 1] != 0x00) {
            return;
        }
        frames.add(frame.clone());
        int cmd = frame[2] & 0xff;
        int arg = frame[3] & 0xff;
        switch (cmd) {
            case 0xa0:
                on = arg == 0;
                if (!on) {
                    intensity1 = intensity2 = 0;
                }
                break;
            case 0xa1:
            case 0xa3:
                mode = arg;
                remaining = timer;
                break;
            case 0xa4:
                intensity1 = arg;
                if (intensity1 > 0 && remaining == 0) {
                    remaining = timer;
                }
                send(0xee, 0x60, intensity1);
                break;
            case 0xa5:
                intensity2 = arg;
                break;
            case 0xa7:
                paused = arg == 0x91;
                break;
            case 0xa8:
                muted = arg == 1;
                break;
            case 0xa9:
                outputType = arg;
                break;
            case 0xaa:
                pulseWidth = arg * 10;
                break;
            case 0xab:
                waveform = arg;
                break;
            case 0xac:
                pulseRate = arg;
                break;
            case 0xad:
                timer = arg;
                remaining = timer;
                break;
            case 0xae:
                intensity1 = intensity2 = 0;
                remaining = timer;
                break;
            case 0xf1:
                mode = arg;
                outputType = frame[4] & 0xff;
                waveform = frame[5] & 0xff;
                pulseRate = frame[6] & 0xff;
                pulseWidth = (frame[7] & 0xff) * 10;
                timer = frame[8] & 0xff;
                remaining = timer;
                break;
            case 0xf2:
                name = new String(frame, 3, n - 6, StandardCharsets.UTF_8).trim();
                break;
            default:
                return;
        }
        sendStatus();
    }

    protected void sendStatus() {
        notify(FFE4, new byte[]{(byte) 0xcc, (byte) 0xdd, (byte) phase, (byte) remaining, (byte) battery, 0, 0, 0, 0, 0x0d, 0x0a, 0x00});
    }

    protected void send(int b0, int b1, int b2) {
        notify(FFE4, new byte[]{(byte) b0, (byte) b1, (byte) b2, 0x0d, 0x0a, 0x00});
    }

    protected void notify(final UUID uuid, final byte[] value) {
        final StandInBluetoothGatt gatt = link;
        if (gatt == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                gatt.notifyChanged(uuid, value);
            }
        });
    }

    /** The inverse of the app's XOR transform of update data with the 4-byte token. */
    static byte[] decode(byte[] data, byte[] key) {
        if (data == null || data.length == 0 || key == null || key.length == 0) {
            return null;
        }
        byte xor = 0;
        for (byte k : key) {
            xor ^= k;
        }
        byte[] plain = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            byte k = key[i % key.length];
            xor += k;
            plain[i] = (byte) ((data[i] ^ k) - xor);
        }
        return plain;
    }

    /** A matching unlock value restarts the device into update mode: the link drops. */
    protected void unlock(byte[] value) {
        byte[] key = token;
        if (rejectsUnlock) {
            key = new byte[4];
            random.nextBytes(key);
        }
        if (hardwareMode != 0xff && Arrays.equals(decode(value, key), UNLOCK)) {
            hardwareMode = 0xff;
            drop(BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** In update mode each record is acknowledged with its first byte and code 1 (2: nothing decoded). */
    protected void record(UUID uuid, byte[] value) {
        if (hardwareMode != 0xff) {
            return;
        }
        byte[] plain = decode(value, token);
        if (plain == null || plain.length == 0) {
            notify(uuid, new byte[]{0, 2});
            return;
        }
        if (uuid.equals(C5002) && plain.length >= 6 && plain[1] == 1) {
            newVersion = (plain[2] & 0xff) | (plain[3] & 0xff) << 8;
            newRevision = (plain[4] & 0xff) | (plain[5] & 0xff) << 8;
        }
        notify(uuid, new byte[]{plain[0], 1});
    }

    protected void drop(final int status) {
        final StandInBluetoothGatt gatt = link;
        link = null;
        if (gatt != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    gatt.connectionChanged(status, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    // endregion

    // region what a person does to the device

    public boolean isConnected() {
        return link != null;
    }

    public void electrodesOff() {
        intensity1 = intensity2 = 0;
        send(0xee, 0x62, 1);
    }

    public void electrodesOn() {
        send(0xee, 0x62, 0);
    }

    /** A minute of stimulation: counted by the app, and the remaining time (unless continuous) drops. */
    public void minuteOfUse() {
        if (remaining != 255 && remaining > 0) {
            remaining--;
            if (remaining == 0) {
                intensity1 = intensity2 = 0;
            }
        }
        send(0xee, 0x61, 0);
        sendStatus();
    }

    /** The usage report ee 80: the mode and the minutes used, high byte first. */
    public void usageReport(int minutes) {
        notify(FFE4, new byte[]{(byte) 0xee, (byte) 0x80, (byte) mode, (byte) (minutes >> 8), (byte) minutes, 0x0d, 0x0a, 0x00});
    }

    public void powerKey() {
        send(0xee, 0x63, 0);
    }

    public void setBattery(int level) {
        battery = level;
        sendStatus();
    }

    /** Out of range: the link drops with a failure status and later attempts get no answer. */
    public void walkAway() {
        reachable = false;
        drop(8);
    }

    // endregion
}
