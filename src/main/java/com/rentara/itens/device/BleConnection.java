/*
 * Base for a single Bluetooth LE GATT link. connect() stores the target and opens the GATT client
 * after a short delay. One callback object receives every GATT event, drops any from a
 * BluetoothGatt other than the one currently held, and forwards the rest to empty hook methods for
 * subclasses. Characteristic writes, reads and notification setup are wrapped in GattOperation
 * objects kept in the shared operations list; each returns to IDLE through the matching callback
 * or a 2.5 second timeout. closeGatt() releases the link, empties that list and clears
 * connectedDevice, and a disconnect can trigger a delayed reconnect bounded by maxRetries unless a
 * listener is set.
 */
package com.rentara.itens.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public abstract class BleConnection extends BleDeviceBase
{
    protected static final String TAG = "c";
    /**
     * Searched by characteristic UUID from the read, write and descriptor callbacks; closeGatt()
     * empties it.
     */
    protected final ArrayList<GattOperation> operations = new ArrayList<GattOperation>();

    // runtime variables
    protected Handler handler;
    protected Context context;
    /**
     * When set, every disconnect is handed to it instead of retrying or reporting through
     * onConnectionChanged().
     */
    protected OnDisconnectListener listener;

    // operation management
    protected int readIndex = 0;

    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Callbacks whose gatt argument is a different object are ignored, which filters out events
     * from a closed or earlier client.
     */
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback gattCallback;
    /**
     * Kept across disconnects so retryConnect() can reopen the same device.
     */
    protected BluetoothDevice targetDevice;
    /**
     * Non-null from connect() until closeGatt(); while it is set, connect() refuses any other
     * device.
     */
    protected BluetoothDevice connectedDevice;

    // reconnect
    protected int maxRetries = 0;
    /**
     * Reset to zero once a connection succeeds, so hasRetries() reports whether a retry has run
     * since then.
     */
    protected int retryCount = 0;

    // RSSI processing
    protected int rssiWindow = 4;
    /**
     * Ring buffer of the last rssiWindow readings, filled by onReadRemoteRssi and recreated only
     * when connect() targets a new address.
     */
    protected int[] rssiHistory;
    protected int rssiIndex = 0;

    /**
     * new Handler() binds to the looper of the constructing thread, which must have one; every
     * delayed connect, retry and operation timeout runs on it.
     */
    protected BleConnection() {
        mode = 2;
        handler = new Handler();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initGattCallback();
    }

    /**
     * context is dereferenced here, so it has to be assigned before this is called.
     */
    public boolean isBluetoothLeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                bluetoothAdapter != null &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Ignored while connectedDevice is set. The identification becomes the address without
     * colons, e.g. "01:23:45:67:89:AB" -> "0123456789AB".
     */
    public void connect(final BleScanner.ScannedDevice device) {
        if (device == null|| device.device == null) return;
        if (connectedDevice != null) {
            Log.e(TAG, String.format("device:%s is already connected", connectedDevice.getAddress()));
            return;
        }
        Log.i(TAG, String.format("connect device:%s", device.device.getAddress()));

        setIdentification(device.device.getAddress().replace(":", ""));
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // History survives a reconnect to the same address and is cleared for a new one, so a
        // changed rssiWindow takes effect only with a new address.
        if (targetDevice == null || !targetDevice.getAddress().equals(device.device.getAddress())) {
            rssiIndex = 0;
            rssiHistory = new int[rssiWindow];
        }
        // Setting connectedDevice at once makes a second connect() during the delay return early.
        targetDevice = connectedDevice = device.device;
        // gatt stays null for these 100 ms, so callbacks compare against a field that is not yet
        // set. A disconnect within them clears connectedDevice, and then no link is opened.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectedDevice != null) gatt = connectedDevice.connectGatt(context, false, gattCallback);
            }
        }, 100);
    }

    /**
     * Ignored when maxRetries is 0 or the budget is used up: with maxRetries 3, the fourth call
     * without a successful connection in between does nothing. The reopen skips connect(), so
     * identification and RSSI history stay as they were.
     */
    public void retryConnect() {
        if (maxRetries > 0 && retryCount < maxRetries) {
            retryCount ++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectedDevice = targetDevice;
                    gatt = connectedDevice.connectGatt(context, false, gattCallback);
                    onReconnecting();
                }
            }, 100);
        }
    }

    public boolean hasRetries()
    {
        return retryCount > 0;
    }

    /**
     * Any exception while iterating is swallowed and reported as not busy.
     */
    protected boolean isBusy() {
        try {
            for (GattOperation op : operations) {
                if (op.getState() == GattOperation.BUSY) {
                    return true;
                }
            }
        } catch (Exception ig) {}
        return false;
    }

    public void disconnect()
    {
        // Taken before connectionState is overwritten: when already disconnected with no device,
        // the state change is not reported again.
        boolean deviceAlreadyClosed = isDisconnected() && connectedDevice == null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        closeGatt();

        if (!deviceAlreadyClosed) {
            // false marks a disconnect requested here; the GATT callback passes true.
            onConnectionChanged(false);
        }
    }

    /**
     * Clearing connectedDevice also makes a connect() still in its 100 ms delay open nothing.
     */
    protected void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        operations.clear();
        connectedDevice = null;
    }

    public String getConnectedAddress() {
        if (connectedDevice != null) return connectedDevice.getAddress();
        return null;
    }

    protected void initGattCallback() {
        // Below API 18 gattCallback stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            gattCallback = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // A status of 133 arriving while no client is held is dropped before the usual
                    // client comparison.
                    if (BleConnection.this.gatt == null && status == 133) {
                        // the system ble device may be up to 7
                        Log.w(TAG, "onConnectionStateChange system ble device may be up to 7");
                        return;
                    }
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onConnectionStateChange mBluetoothGatt not match");
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        switch (newState) {
                            case BluetoothProfile.STATE_CONNECTED:
                                // Clearing retryCount gives a later disconnect the full retry
                                // budget again.
                                retryCount = 0;
                                onConnected();
                                // Discovery starts right after onConnected(); its result comes
                                // back through onServicesDiscovered.
                                gatt.discoverServices();
                                break;
                            case BluetoothProfile.STATE_CONNECTING:
                                onConnecting();
                                break;
                            case BluetoothProfile.STATE_DISCONNECTED:
                                // The listener takes precedence over retrying. The gatt parameter,
                                // not the field that closeGatt() nulls, supplies the address.
                                closeGatt();
                                if (listener != null) {
                                    listener.onDisconnected(gatt.getDevice().getAddress());
                                } else if (maxRetries != 0 && retryCount < maxRetries) {
                                    retryConnect();
                                } else {
                                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                                    onConnectionChanged(true);
                                }
                                break;
                            case BluetoothProfile.STATE_DISCONNECTING:
                                onDisconnecting();
                                break;
                        }
                    } else {
                        // A failure status closes the client the same way; without a listener or
                        // retries, a link in the CONNECTED state is reported as a disconnect and
                        // any other state as an error carrying the status.
                        closeGatt();
                        if (listener != null) {
                            listener.onDisconnected(gatt.getDevice().getAddress());
                        } else if (maxRetries != 0 && retryCount < maxRetries) {
                            retryConnect();
                        } else {
                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                                onConnectionChanged(true);
                            } else {
                                onConnectionError(status);
                            }
                        }

                        Log.e(TAG, "onConnectionStateChange error:" + status);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onServicesDiscovered mBluetoothGatt not match");
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onServicesFound(gatt.getServices());
                    } else {
                        Log.e(TAG, "onServicesDiscovered error:" + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onCharacteristicRead mBluetoothGatt not match");
                        return;
                    }
                    // Freed before the hooks run, so onCharacteristicReceived() can start the next
                    // operation without isBusy() refusing it.
                    completeOperation(characteristic);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onCharacteristicReceived(characteristic);
                    } else {
                        Log.e(TAG, "onCharacteristicRead error:" + status);
                        onCharacteristicReadError(characteristic, status);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Log.i(TAG, "onCharacteristicWrite");

                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onCharacteristicWrite mBluetoothGatt not match");
                        return;
                    }
                    // Same order as for reads: the operation is freed before the result hooks.
                    completeOperation(characteristic);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        onCharacteristicWritten(characteristic);
                    } else {
                        Log.e(TAG, "onCharacteristicWrite error:" + status);
                        onCharacteristicWriteError(characteristic, status);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onCharacteristicChanged mBluetoothGatt not match");
                        return;
                    }
                    onCharacteristicReceived(characteristic);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onDescriptorRead mBluetoothGatt not match");
                        return;
                    }
                    // Descriptor operations are matched through their parent characteristic's
                    // UUID, which frees the operation that called enableNotification(); failures
                    // are only logged.
                    completeOperation(descriptor.getCharacteristic());
                    if (status != BluetoothGatt.GATT_SUCCESS) Log.e(TAG, "onDescriptorRead error:" + status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onCharacteristicChanged mBluetoothGatt not match");
                        return;
                    }
                    completeOperation(descriptor.getCharacteristic());
                    if (status != BluetoothGatt.GATT_SUCCESS) Log.e(TAG, "onDescriptorWrite error:" + status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    if (gatt != BleConnection.this.gatt) {
                        Log.w(TAG, "onReadRemoteRssi mBluetoothGatt not match");
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The average divides by the full window, zeros included: with window 4
                        // the first reading -60 gives -60/4 = -15 and a second reading -64 gives
                        // -124/4 = -31, so the value ramps up until the buffer is full.
                        rssiHistory[rssiIndex] = rssi;
                        rssiIndex++;
                        if (rssiIndex >= rssiWindow) rssiIndex = 0;
                        int rssiSum = 0;
                        for (int i = 0; i < rssiWindow; i++) { rssiSum += rssiHistory[i]; }
                        onRssiUpdated(rssiSum / rssiWindow, rssi);
                    } else {
                        Log.e(TAG, "onReadRemoteRssi error:" + status);
                    }
                }
            };
        }
    }

    /**
     * Empty hooks called from the GATT callback; subclasses override the ones they need.
     */
    protected void onConnecting() { }

    protected void onConnected() { }

    /**
     * onlyForDeprecation is true from the GATT callback and false from disconnect().
     */
    protected void onConnectionChanged(boolean onlyForDeprecation) { }

    protected void onConnectionError(int errorCode) { }

    protected void onDisconnecting() { }

    protected void onServicesFound(List<BluetoothGattService> services) { }

    protected void onCharacteristicReceived(BluetoothGattCharacteristic characteristic) { }

    protected void onCharacteristicWritten(BluetoothGattCharacteristic characteristic) { }

    protected void onCharacteristicWriteError(BluetoothGattCharacteristic characteristic, int status) { }

    protected void onCharacteristicReadError(BluetoothGattCharacteristic characteristic, int status) { }

    protected void onReconnecting() { }

    /**
     * Every operation sharing the UUID goes to IDLE, and setState() then also cancels its pending
     * timeout.
     */
    protected void completeOperation(BluetoothGattCharacteristic characteristic) {
        for (GattOperation operation : operations) {
            if (operation.getUuid().equals(characteristic.getUuid())) {
                operation.setState(GattOperation.IDLE);
            }
        }
    }

    /**
     * Only writes start here, and only when no operation is BUSY and this one is COMPLETED,
     * meaning setValue() has staged data since it last went IDLE; false means nothing was sent.
     */
    protected boolean startOperation(GattOperation operation) {
        synchronized (this) {
            if (isBusy() || operation == null || !operation.isCompleted()) return false;
            operation.write();
            return true;
        }
    }

    protected void onRssiUpdated(int smoothValue, int value) { }

    public interface OnDisconnectListener {
        void onDisconnected(String address);
    }

    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notifications on
     * or off.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * States cycle from IDLE to COMPLETED through setValue(), to BUSY through read(), write() or
     * enableNotification(), and back to IDLE through completeOperation() or the timeout. As an
     * inner class it uses the outer handler and readIndex.
     */
    public class GattOperation
    {
        static final int IDLE = 0;
        static final int BUSY = 2;
        static final int COMPLETED = 1;

        protected BluetoothGattCharacteristic characteristic;
        protected BluetoothGatt gatt;

        protected int state = GattOperation.IDLE;

        /**
         * Fallback when no callback arrives within 2500 ms; it sets state directly rather than
         * through setState().
         */
        Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                state = GattOperation.IDLE;
            }
        };

        public GattOperation(BluetoothGatt gat, BluetoothGattCharacteristic character)
        {
            gatt = gat;
            characteristic = character;
        }

        public UUID getUuid() { return characteristic.getUuid(); }

        public void setValue(byte value)
        {
            state = COMPLETED;
            characteristic.setValue(new byte[]{value});
        }

        public void setState(int val)
        {
            state = val;
            // Entering IDLE removes the pending timeout, so it cannot later reset an operation
            // that has started again.
            if (state == IDLE) handler.removeCallbacks(timeoutTask);
        }

        public void setValue(String value)
        {
            state = COMPLETED;
            characteristic.setValue(value);
        }

        /**
         * Only toggles local delivery of changes; enableNotification() is what writes the
         * descriptor to the peripheral.
         */
        public void setNotification(boolean enable)
        {
            gatt.setCharacteristicNotification(characteristic, enable);
        }

        public void setValue(byte[] value)
        {
            state = COMPLETED;
            characteristic.setValue(value);
        }

        public void enableNotification(boolean enable)
        {
            state = BUSY;
            // getDescriptor() returns null when the characteristic lacks this descriptor, which
            // hasDescriptor() checks.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            handler.postDelayed(timeoutTask, 2500L);
        }

        public boolean isCompleted() { return state == COMPLETED; }

        public int getState() { return state; }

        public boolean hasDescriptor()
        {
            return characteristic.getDescriptor(CCC_DESCRIPTOR_UUID) != null;
        }

        public void read()
        {
            // Also resets the outer readIndex counter.
            readIndex = 0;
            state = BUSY;
            gatt.readCharacteristic(characteristic);
            handler.postDelayed(timeoutTask, 2500L);
        }

        public void write()
        {
            state = BUSY;
            gatt.writeCharacteristic(characteristic);
            handler.postDelayed(timeoutTask, 2500L);
        }
    }
}
