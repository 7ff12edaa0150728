/*
 * Base for Robolectric tests of the whole app. Before each test it sets up the Phone with or
 * without Bluetooth LE, launches the main activity, starts its services and lets 300 ms pass.
 * After each test it stops the devices, the scan and the activity, then nulls the app's static
 * singletons by reflection so the next test builds fresh ones. In between, helpers find shown
 * views across all windows, tap them, read dialogs and toasts, and let time pass through
 * Phone.run.
 */
package com.rentara.itens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.adapter.DeviceListAdapter;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.device.ItensScanner;
import com.rentara.itens.fragment.Page;
import com.rentara.itens.store.iTensStoreManager;
import com.rentara.itens.updater.FirmwareLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;
import standin.Phone;

/**
 * Starts the app as a phone does (standin.Phone) with the device stand-ins in range, and gives the
 * tests a finger on its screens. The app keeps its state in statics, which outlive a Robolectric
 * test, so they are cleared after each one, before the next App.onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<Activity> controller;
    protected MainActivity activity;
    protected List<Service> services;

    /**
     * Passed to Phone.setUp before launch; a subclass can override it to start the app without
     * Bluetooth LE.
     */
    protected boolean bluetoothLe() {
        return true;
    }

    @Before
    public void tapIcon() throws Exception {
        Phone.setUp(bluetoothLe());
        controller = Phone.tapIcon();
        activity = (MainActivity) controller.get();
        services = Phone.startServices();
        Phone.run(300);
    }

    @After
    public void closeApp() {
        // Slots 1 to 4 are checked. Each device present is disconnected and its three named timers
        // are cancelled so that their tasks do not run on after the test.
        for (int index = 1; index <= 4; index++) {
            if (ItensDevice.hasDevice(index)) {
                ItensDevice device = ItensDevice.getDevice(index);
                device.disconnect();
                for (String timer : new String[]{"sequenceTimer", "disconnectTimer", "updateTimer"}) {
                    // A timer that was never created reads as null and is skipped.
                    Timer running = ReflectionHelpers.getField(device, timer);
                    if (running != null) {
                        running.cancel();
                    }
                }
            }
        }
        ItensScanner.getInstance().stopScan();
        // A test may already have destroyed the activity, and the lifecycle is then not driven
        // again.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The statics go last, because the device and scanner cleanup above still reads them to
        // find the live instances.
        ReflectionHelpers.setStaticField(ItensDevice.class, "devices", null);
        ReflectionHelpers.setStaticField(ItensDevice.class, "selectedIndex", 0);
        ReflectionHelpers.setStaticField(Page.class, "instances", null);
        ReflectionHelpers.setStaticField(ItensScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(FirmwareLoader.class, "instance", null);
        ReflectionHelpers.setStaticField(iTensStoreManager.class, "sManagers", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets time pass until the condition holds, or at most ms. */
    protected static void waitFor(long ms, BooleanSupplier condition) {
        // Checks every 100 ms of run time, so a limit of 30000 allows up to 300 steps. It ends
        // early once the condition holds and never throws on timeout, so the caller asserts
        // afterwards.
        for (long waited = 0; waited < ms && !condition.getAsBoolean(); waited += 100) {
            Phone.run(100);
        }
        // A further 300 ms always runs, even when the condition held at once, so work that follows
        // from it can finish.
        Phone.run(300);
    }

    /** The view with this id in the top-most window that holds one. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View found = null;
        for (View root : Phone.windows()) {
            View view = root.findViewById(id);
            // A later window's match overwrites an earlier one, so the last shown view found wins;
            // hidden views are ignored.
            found = view != null && view.isShown() ? view : found;
        }
        if (found == null) {
            // Fails with the resource entry name, so a missing dialog or page is readable in the
            // report.
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " shown");
        }
        return (T) found;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        Phone.tap(view(id));
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.activity_main_title)).getText().toString();
    }

    protected Page page() {
        return (Page) activity.getFragmentManager().findFragmentById(R.id.activity_main_content);
    }

    protected String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The latest AlertDialog shown, e.g. by DialogHelper. */
    protected AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    protected void alertButton(int which) {
        alert().getButton(which).performClick();
        // 100 ms lets the click take effect before the test looks.
        Phone.run(100);
    }

    protected void back() {
        // Both down and up are sent, as a real key press does, and 600 ms then pass.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Phone.run(600);
    }

    /** Opens the Devices page from the device page and waits for the first sightings. */
    protected void openDevices() {
        click(R.id.fragment_device_connect);
        Phone.run(1600);
    }

    /** Taps the listed device with this address. */
    protected void tapDevice(String address) {
        ListView list = view(R.id.fragment_devices_list);
        // Matches by address, so tests do not depend on the order in which devices are listed.
        for (int i = 0; i < list.getCount(); i++) {
            DeviceListAdapter.DeviceEntry entry = (DeviceListAdapter.DeviceEntry) list.getItemAtPosition(i);
            if (address.equals(entry.address)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(address + " is not listed");
    }

    /** Connects a device through the Devices page, as a user does, and waits for the result. */
    protected void connect(DeviceStandIn device) {
        openDevices();
        tapDevice(device.address);
        // 2500 ms covers connecting and the return to the device page.
        Phone.run(2500);
    }

    /** Connects stand-in device A, an iTENS with no update to offer, and returns its slot. */
    protected ItensDevice connectA() {
        connect(deviceA());
        // Returns the selected slot, which is the slot just connected when the connection
        // succeeded.
        return ItensDevice.getSelected();
    }

    protected static DeviceStandIn deviceA() {
        return DeviceStandIn.find("00:11:22:33:44:A1");
    }

    protected static DeviceStandIn deviceB() {
        return DeviceStandIn.find("00:11:22:33:44:B2");
    }

    protected static int last(List<byte[]> frames) {
        // Byte 2 of the most recent frame, read as 0 to 255; an empty list throws.
        return frames.get(frames.size() - 1)[2] & 0xff;
    }
}
