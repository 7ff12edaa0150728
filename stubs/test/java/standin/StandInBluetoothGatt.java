package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone's GATT client (a Robolectric shadow of BluetoothGatt): one connection to a
 * DeviceStandIn. Requests go to the device; every answer reaches the app's callback on the main
 * looper. After close() the app hears nothing more from this connection.
 */
@Implements(BluetoothGatt.class)
public class StandInBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    protected BluetoothGatt gatt;

    protected DeviceStandIn device;
    protected BluetoothGattCallback callback;
    protected List<BluetoothGattService> services = new ArrayList<>();
    /** Characteristics whose notifications the app switched on through their CCC descriptor. */
    protected final Set<UUID> notifying = new HashSet<>();
    protected boolean closed;
    protected final Handler main = new Handler(Looper.getMainLooper());

    void open(DeviceStandIn device, BluetoothGattCallback callback) {
        this.device = device;
        this.callback = callback;
        if (device != null) {
            device.connectRequested(this);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    void connectionChanged(int status, int state) {
        if (!closed) {
            callback.onConnectionStateChange(gatt, status, state);
        }
    }

    void notifyChanged(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        if (!closed && characteristic != null && notifying.contains(uuid)) {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Every request is accepted and later answered with GATT_SUCCESS, even while another is still
     * pending, whereas Android's BluetoothGatt refuses a new operation until the last one's
     * callback.
     */
    private void answer(Runnable answer) {
        main.postDelayed(() -> {
            if (!closed && device != null && device.link == this) {
                answer.run();
            }
        }, 20);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        answer(() -> {
            services = device.services();
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return services;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        final UUID uuid = descriptor.getCharacteristic().getUuid();
        final boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        answer(() -> {
            if (enable) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        answer(() -> {
            characteristic.setValue(device.read(characteristic.getUuid()));
            callback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
        answer(() -> {
            callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            device.write(this, characteristic.getUuid(), value);
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        close();
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        if (device != null) {
            device.closed(this);
        }
    }
}
