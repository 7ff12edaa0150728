package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a remote Bluetooth device as the phone sees it (a Robolectric shadow of
 * BluetoothDevice): a GATT connection goes to the DeviceStandIn with the same address, which
 * answers it, refuses it or, out of range, says nothing.
 */
@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    protected BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        StandInBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.open(DeviceStandIn.find(device.getAddress()), callback);
        return gatt;
    }
}
