/*
 * Drives the connect flow end to end through the UI helpers of AppTestBase. It covers the scan
 * list on the Devices page and tapping to connect, and the alerts for a device that is
 * unsupported, refuses, never answers or finds no free slot. It also covers the location
 * permission, GPS and Bluetooth prompts before scanning, the loss of Bluetooth or of range, and
 * the slot buttons. Each test starts with devices A and B in range and none connected; further
 * devices are made by another.
 */
package com.rentara.itens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import com.rentara.itens.adapter.DeviceListAdapter;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.device.ItensScanner;
import com.rentara.itens.fragment.DeviceFragment;
import com.rentara.itens.fragment.DevicesFragment;
import com.rentara.itens.widget.CircleProgressView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;
import standin.Phone;

/** Finding devices, connecting them, the ways a connection fails, and slots. */
public class ConnectTest extends AppTestBase {

    /**
     * Snapshot of the adapter entries in list order, read through the list view that is shown.
     */
    private List<DeviceListAdapter.DeviceEntry> listed() {
        ListView list = view(R.id.fragment_devices_list);
        List<DeviceListAdapter.DeviceEntry> entries = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            entries.add((DeviceListAdapter.DeviceEntry) list.getItemAtPosition(i));
        }
        return entries;
    }

    private static DeviceStandIn another(String address) {
        // Built with the same services as a device that connects, under a new address, and brought
        // into range so the next scan finds it.
        DeviceStandIn device = new DeviceStandIn(address, "iTENS", new int[]{0xFFF0, 0xFFB0}, "EM00005678", false, false);
        DeviceStandIn.bringInRange(device);
        return device;
    }

    @Test
    public void devicesPageListsTheITensDevicesInRange() {
        openDevices();
        assertTrue(page() instanceof DevicesFragment);
        assertTrue(view(R.id.fragment_devices_circle1).getScaleX() > 0);
        List<DeviceListAdapter.DeviceEntry> entries = listed();
        // Only A and B are in range at the start, and A is listed first.
        assertEquals(2, entries.size());
        assertEquals(deviceA().address, entries.get(0).address);
        assertEquals(deviceB().address, entries.get(1).address);
        assertEquals("iTENS", entries.get(0).name);

        another("00:11:22:33:44:D4");
        // 1100 ms is enough for a new sighting to be added while the page stays open.
        Phone.run(1100);
        assertEquals(3, listed().size());
    }

    @Test
    public void tappingADeviceConnectsItAndReturnsToTheDevicePage() {
        deviceA().name = "Knee";
        openDevices();
        tapDevice(deviceA().address);
        Phone.run(100);
        // After only 100 ms the main progress ring already shows the connecting label, read from
        // its label field.
        CircleProgressView ring = view(R.id.activity_main_progress);
        assertEquals(string(R.string.connecting), ReflectionHelpers.getField(ring, "label"));

        Phone.run(2500);
        assertTrue(page() instanceof DeviceFragment);
        assertEquals("Knee", title());
        assertTrue(ItensDevice.getDevice(1).isConnected());
        assertEquals(0xa3, last(deviceA().frames));
        assertEquals(2, deviceA().interval);
        assertEquals(R.drawable.fragment_device_btn_connected_bg,
                shadowOf(view(R.id.fragment_device_1).getBackground()).getCreatedFromResId());

        openDevices();
        DeviceListAdapter.DeviceEntry first = listed().get(0);
        assertEquals("Knee", first.name);
        assertTrue(first.selected);
        // Tapping the device that is already selected only returns to the device page; 600 ms lets
        // that happen.
        Phone.tap("Knee");
        Phone.run(600);
        assertTrue(page() instanceof DeviceFragment);

        openDevices();
        // A long press offers a menu whose first item names the device, and choosing it
        // disconnects both the app's slot and A itself.
        Phone.longPress("Knee");
        assertEquals(string(R.string.disconnect) + " \"Knee\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.run(300);
        assertFalse(ItensDevice.getDevice(1).isConnected());
        assertFalse(deviceA().isConnected());
    }

    @Test
    public void devicesThatCannotBeUsedAreReported() {
        // Without the FFE0 service the device is reported as unsupported. A refused connection
        // gets its own message, and the list is still open for the second tap.
        deviceA().hasFfe0 = false;
        connect(deviceA());
        assertEquals(string(R.string.unsupported_device), alertMessage());

        deviceA().hasFfe0 = true;
        deviceA().refusesConnections = true;
        tapDevice(deviceA().address);
        Phone.run(1000);
        assertEquals(string(R.string.connect_fail), alertMessage());
    }

    @Test
    public void aDeviceThatNeverAnswersTimesOut() {
        openDevices();
        // A leaves range only after the list shows it, so the tap still finds its entry.
        deviceA().walkAway();
        tapDevice(deviceA().address);
        // Up to 30 s is allowed; the connect timeout must fire within it and leave slot 1
        // disconnected.
        waitFor(30000, () -> alert() != null);
        assertEquals(string(R.string.connect_timeout), alertMessage());
        assertTrue(ItensDevice.getDevice(1).isDisconnected());
    }

    @Test
    public void aFifthDeviceFindsNoFreeSlot() {
        // Four connections fill slots 1 to 4. The alert for B is expected right after the tap,
        // with no time run.
        connect(deviceA());
        connect(another("00:11:22:33:44:D4"));
        connect(another("00:11:22:33:44:E5"));
        connect(another("00:11:22:33:44:F6"));
        assertTrue(ItensDevice.getDevice(4).isConnected());
        openDevices();
        tapDevice(deviceB().address);
        assertEquals(string(R.string.dialog_up_to_max_connections), alertMessage());
    }

    @Test
    public void thePhoneSettingsScanningNeedsAreAskedFor() {
        // Three checks in order: a denied permission, then GPS off, then Bluetooth off. Each
        // request is declined, and the app must fall back to the device page every time.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openDevices();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the activity's permission result handler directly.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Phone.run(600);
        assertTrue(page() instanceof DeviceFragment);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openDevices();
        assertNotNull(Phone.find(string(R.string.dialog_request_gps_message)));
        // OK on the GPS message opens the location settings. Pausing and resuming then mimics
        // coming back from them, and the message shown after that is answered with Cancel.
        click(R.id.dialog_message_ok);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        Phone.run(600);
        click(R.id.dialog_message_cancel);
        Phone.run(600);
        assertTrue(page() instanceof DeviceFragment);

        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With Bluetooth off, opening the Devices page must start the system request to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openDevices();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        Phone.run(600);
        assertTrue(page() instanceof DeviceFragment);
    }

    @Test
    public void bluetoothTurnedOffStopsEveryDevice() {
        connect(deviceA());
        openDevices();
        // Turning Bluetooth off while connected must drop the link on both sides within 300 ms.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.run(300);
        assertFalse(ItensDevice.getDevice(1).isConnected());
        assertFalse(deviceA().isConnected());
        // Leaving the Devices page after that must stop the scan.
        click(R.id.activity_main_back);
        Phone.run(600);
        assertFalse(ItensScanner.getInstance().isScanning());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openDevices();
        tapDevice(deviceA().address);
        // Bluetooth goes off in the middle of connecting, so A must not end up connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.run(300);
        assertFalse(deviceA().isConnected());
        // Lets the connecting message run out here rather than in the next test.
        waitFor(30000, () -> alert() != null);
    }

    @Test
    public void aDeviceOutOfRangeIsRetriedThenReportedLost() {
        deviceA().name = "Knee";
        connect(deviceA());
        deviceA().walkAway();
        // Up to 12 s is allowed for the retries to give up. The lost-link message is titled with
        // the slot number and the name.
        waitFor(12000, () -> Phone.find("(1)Knee") != null);
        assertNotNull(Phone.find("(1)Knee"));
        assertNotNull(Phone.find(string(R.string.dialog_link_lost_message)));
        assertEquals(string(R.string.unconnected), title());
    }

    @Test
    public void slotButtonsSelectSlotsAndASecondDeviceTakesSlotTwo() {
        deviceA().name = "Knee";
        connect(deviceA());
        // Selecting empty slot 2 before connecting makes the second device land there, and going
        // back to slot 1 restores its title.
        click(R.id.fragment_device_2);
        assertEquals(2, ItensDevice.getSelected().getIndex());
        assertEquals(string(R.string.unconnected), title());
        assertTrue(view(R.id.fragment_device_2).isSelected());

        DeviceStandIn second = another("00:11:22:33:44:D4");
        second.name = "Back";
        connect(second);
        assertTrue(ItensDevice.getDevice(2).isConnected());
        assertEquals("Back", title());
        click(R.id.fragment_device_1);
        assertEquals("Knee", title());
    }
}
