package com.rentara.itens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;

import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.device.ItensScanner;
import com.rentara.itens.fragment.DeviceFragment;
import com.rentara.itens.updater.FirmwareLoader;
import com.rentara.itens.updater.UpdateProgressEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DeviceStandIn;
import standin.Phone;

/** A device older than the app's image is offered the update, which runs record by record. */
public class FirmwareUpdateTest extends AppTestBase {

    /**
     * Values are kept in arrival order, so index i is the i-th progress report posted while the
     * subscriber was registered.
     */
    public static class Progress {
        public final List<Float> values = new ArrayList<>();

        /**
         * EventBus calls this for each posted UpdateProgressEvent once the instance has been
         * registered with EventBus.getDefault().
         */
        @Subscribe
        public void onProgress(UpdateProgressEvent event) {
            values.add(event.value);
        }
    }

    private void offerUpdate() {
        // Device B starts out older than the app's image, so connecting it puts the update
        // subtitle up. Asserting it here proves the offer is on screen before any test clicks ok
        // or cancel.
        connect(deviceB());
        assertEquals(string(R.string.update_subtitle, "iTENS"), text(R.id.subtitle));
    }

    private boolean overlayShown() {
        // The updater overlay counts as shown only when updater_container is exactly VISIBLE;
        // INVISIBLE and GONE both count as hidden.
        return activity.findViewById(R.id.updater_container).getVisibility() == View.VISIBLE;
    }

    private boolean screenKeptOn() {
        // Masks the window flags with FLAG_KEEP_SCREEN_ON; any non-zero result means the flag is
        // set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void waitForToast(long ms) {
        // All the update outcome toasts in these tests share this prefix, so this waits for
        // whichever outcome comes first. The extra 300 ms lets the overlay, the screen flag and
        // the disconnect settle before the caller asserts.
        waitFor(ms, () -> toast() != null && toast().startsWith("升级"));
        Phone.run(300);
    }

    @Test
    public void anOlderDeviceIsOfferedTheUpdateWhichRunsToTheEnd() {
        Progress progress = new Progress();
        // Registering before ok is clicked makes sure the very first report, value 0, is captured.
        EventBus.getDefault().register(progress);
        offerUpdate();
        // Back while the offer is showing neither dismisses the offer nor closes the activity.
        back();
        assertTrue(view(R.id.message_layout).isShown());
        assertFalse(activity.isFinishing());

        click(R.id.ok);
        // The tips text changes at once on the click, before any simulated time passes.
        assertEquals("准备升级", text(R.id.tips));
        Phone.run(300);
        // While the update runs, the screen is kept on and device scanning is stopped.
        assertTrue(screenKeptOn());
        assertFalse(ItensScanner.getInstance().isScanning());
        waitForToast(20000);

        assertEquals("升级成功", toast());
        // Nine reports, the i-th carrying i/9: for example i = 4 gives 0.444, and the last report
        // is 8/9. No report carries 1, yet the progress view ends at 1, as the next assertion
        // checks.
        assertEquals(9, progress.values.size());
        for (int i = 0; i < 9; i++) {
            assertEquals(i / 9f, progress.values.get(i), 0.001f);
        }
        // Reads the view's private "progress" field by reflection, because the test has no public
        // getter to call.
        assertEquals(1f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.progress), "progress"), 0f);
        assertFalse(overlayShown());
        assertFalse(screenKeptOn());
        assertFalse(ItensDevice.getDevice(1).isConnected());
        assertEquals(5, deviceB().revision);
        assertEquals(0, deviceB().hardwareMode);

        // The device now matches the image, so reconnecting opens the device page with no new
        // offer.
        tapDevice(deviceB().address);
        Phone.run(2500);
        assertTrue(page() instanceof DeviceFragment);
        assertFalse(overlayShown());
    }

    @Test
    public void cancelAndALowBatteryLeaveTheDeviceAsItIs() {
        offerUpdate();
        // Cancel closes the overlay, leaves the selected device ready and leaves its hardwareMode
        // at 0.
        click(R.id.cancel);
        Phone.run(1500);
        assertFalse(overlayShown());
        assertTrue(ItensDevice.getSelected().isReady());
        assertEquals(0, deviceB().hardwareMode);

        DeviceStandIn weak = new DeviceStandIn("00:11:22:33:44:B3", "iTENS", new int[]{0xFFF0, 0xFFB0, 0x5000}, null, true, true);
        weak.battery = 2;
        DeviceStandIn.bringInRange(weak);
        click(R.id.activity_main_back);
        Phone.run(600);
        openDevices();
        tapDevice(weak.address);
        Phone.run(2500);
        assertTrue(page() instanceof DeviceFragment);
        assertFalse(overlayShown());
    }

    @Test
    public void aRejectedUnlockEndsInAReconnectTimeout() {
        // The refused unlock ends in the reconnect-timeout toast. The flag is cleared before
        // reconnecting, and the offer then appears again because the firmware was never changed.
        deviceB().rejectsUnlock = true;
        offerUpdate();
        click(R.id.ok);
        waitForToast(20000);
        assertEquals("升级失败,重连超时", toast());
        assertFalse(overlayShown());
        deviceB().rejectsUnlock = false;
        tapDevice(deviceB().address);
        Phone.run(2500);
        assertEquals(string(R.string.update_subtitle, "iTENS"), text(R.id.subtitle));
    }

    @Test
    public void aLinkDroppedDuringTheRecordsEndsTheUpdate() {
        Progress progress = new Progress();
        EventBus.getDefault().register(progress);
        offerUpdate();
        click(R.id.ok);
        // Waiting for the first progress report makes sure the record phase has started before
        // walkAway drops the link.
        waitFor(10000, () -> !progress.values.isEmpty());
        deviceB().walkAway();
        waitForToast(3000);
        assertEquals("升级失败,设备意外断开", toast());
        assertFalse(overlayShown());
    }

    /** Makes App hand FirmwareLoader this iTENS.bin instead of the one in the assets. */
    private FirmwareLoader loaderOf(byte[] image) throws Exception {
        // The image becomes the only entry of a temporary zip under the asset path. Loading that
        // zip as ApkAssets gives an AssetManager that sees only this image.
        File apk = File.createTempFile("image", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/iTENS.bin"));
            zip.write(image);
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Resources resources = new Resources(assets, activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration());
        // The real App is saved so the static instance field can be put back once loading is done.
        // Later code then talks to the real App again.
        App real = App.getInstance();
        new App() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Clearing the static instance makes getInstance create a fresh loader, and load() then
        // reads through the overridden getResources.
        ReflectionHelpers.setStaticField(FirmwareLoader.class, "instance", null);
        FirmwareLoader.getInstance().load();
        ReflectionHelpers.setStaticField(App.class, "instance", real);
        // The returned loader keeps what it loaded even after the real App is restored, and it
        // stays the singleton for the rest of the test.
        return FirmwareLoader.getInstance();
    }

    @Test
    public void theLoaderReadsTheImageAndRefusesABrokenOne() throws Exception {
        FirmwareLoader loader = FirmwareLoader.getInstance();
        int[] codes = new int[loader.getRecordCount()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = loader.getCode(i);
        }
        // Nine records: codes 1 and 2 first, six records with code 0, then one with code 3.
        assertArrayEquals(new int[]{1, 2, 0, 0, 0, 0, 0, 0, 3}, codes);
        assertArrayEquals(new byte[]{0, 1, 2, 1, 5, 0}, loader.getRecord(0));
        assertEquals(17, loader.getRecord(2).length);
        // For the first argument 0x0102, the bundled image matches a second argument of 4 but not
        // 5.
        assertTrue(loader.matchesVersion(0x0102, 4));
        assertFalse(loader.matchesVersion(0x0102, 5));

        byte[] image;
        try (InputStream in = activity.getAssets().open("iTENS.bin")) {
            image = in.readAllBytes();
        }
        assertEquals(9, loaderOf(image).getRecordCount());
        // Losing the last byte, or changing byte 12 by one, gives zero records. A damaged image is
        // refused whole, not read in part.
        assertEquals(0, loaderOf(Arrays.copyOf(image, image.length - 1)).getRecordCount());
        image[12]++;
        assertEquals(0, loaderOf(image).getRecordCount());
        // The refusing loader is now the singleton, so no version matches and connecting B goes
        // straight to the device page without an offer.
        assertFalse(FirmwareLoader.getInstance().matchesVersion(0x0102, 4));

        connect(deviceB());
        assertTrue(page() instanceof DeviceFragment);
        assertFalse(overlayShown());
    }
}
