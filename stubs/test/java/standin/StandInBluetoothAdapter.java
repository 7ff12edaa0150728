package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth adapter (a Robolectric shadow of BluetoothAdapter): on from
 * the start; while any LE scan runs it reports each DeviceStandIn in range about once a second on
 * the main looper, with its advertisement record. Turning it on or off tells the system as a phone
 * does (ACTION_STATE_CHANGED).
 */
@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {
    @RealObject
    protected BluetoothAdapter adapter;

    protected final Set<BluetoothAdapter.LeScanCallback> scans = new LinkedHashSet<>();
    protected boolean reporting;
    protected final Handler main = new Handler(Looper.getMainLooper());

    public StandInBluetoothAdapter() {
        super.setState(BluetoothAdapter.STATE_ON);
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothAdapter.reset();
        DeviceStandIn.reset();
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // Only EXTRA_STATE goes with this broadcast, while Android's own ACTION_STATE_CHANGED also
        // carries EXTRA_PREVIOUS_STATE.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected synchronized boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        if (!isEnabled()) {
            return false;
        }
        scans.add(callback);
        if (!reporting) {
            reporting = true;
            main.postDelayed(this::report, 500);
        }
        return true;
    }

    @Implementation
    @Override
    protected synchronized void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        scans.remove(callback);
    }

    protected void report() {
        ArrayList<BluetoothAdapter.LeScanCallback> callbacks;
        synchronized (this) {
            if (scans.isEmpty() || !isEnabled()) {
                reporting = false;
                return;
            }
            callbacks = new ArrayList<>(scans);
        }
        for (DeviceStandIn device : DeviceStandIn.inRange()) {
            if (device.reachable && !device.isConnected()) {
                for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                    // RSSI is a fixed -60 here, not a measured value as on a phone.
                    callback.onLeScan(adapter.getRemoteDevice(device.address), -60, device.advertisement());
                }
            }
        }
        main.postDelayed(this::report, 1000);
    }
}
