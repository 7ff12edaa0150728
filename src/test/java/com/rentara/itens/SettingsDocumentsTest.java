/*
 * Covers the setting items (rename, usage time, track results, chart results), the app version
 * line and the document list. openSetting reaches each item by tapping its label on the setting
 * tab. Every setting that needs a device is also tried with the device disabled and on empty slot
 * 2, where it gives the power-off toast or the unconnected dialog. Stored values are checked
 * through iTensStoreManager, keyed by the device address without colons.
 */
package com.rentara.itens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.fragment.DevicesFragment;
import com.rentara.itens.fragment.PdfFragment;
import com.rentara.itens.store.iTensStoreManager;
import com.rentara.itens.store.iTensTreatResult;
import com.rentara.itens.widget.CircleProgressView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.Phone;

/** The setting items, the app version and the documents. */
public class SettingsDocumentsTest extends AppTestBase {

    private void openSetting(int item) {
        // Items are found by their label text, and the 600 ms lets the page open.
        click(R.id.activity_main_tab_setting);
        Phone.tap(string(item));
        Phone.run(600);
    }

    private void rename(String name) {
        // Opens the rename dialog, fills in the name and confirms it.
        openSetting(R.string.fragment_setting_item_1);
        ((EditText) view(R.id.dialog_name_text)).setText(name);
        click(R.id.dialog_name_ok);
    }

    @Test
    public void renameSendsTheNameAndShowsItAtOnceAndAfterARestart() throws Exception {
        connectA();
        rename("Knee");
        CircleProgressView ring = view(R.id.activity_main_progress);
        // Straight after ok, before any time passes, the ring shows the progressing label and the
        // subtitle already shows the new name.
        assertEquals(string(R.string.progressing), ReflectionHelpers.getField(ring, "label"));
        assertEquals("Knee", text(R.id.activity_main_sub_title));
        Phone.run(300);
        assertEquals("Knee", deviceA().name);
        byte[] frame = deviceA().frames.get(deviceA().frames.size() - 1);
        assertEquals(0xf2, frame[2] & 0xff);
        // Byte 2 of the frame is 0xf2, and bytes 3 to 16 hold the name padded with spaces to 14
        // characters, so "Knee" is followed by ten spaces.
        assertEquals("Knee          ", new String(frame, 3, 14, StandardCharsets.UTF_8));

        closeApp();
        activity.getApplication().onCreate();
        controller = Phone.tapIcon();
        activity = (MainActivity) controller.get();
        // After the restart, the stored name is shown for device 1 before it reconnects.
        assertEquals("Knee", ItensDevice.getDevice(1).getDisplayName());
        connectA();
        assertEquals("Knee", title());

        Phone.run(2000);
        rename("");
        Phone.run(300);
        assertEquals("Unnamed", deviceA().name);
        assertEquals(string(R.string.unnamed), text(R.id.activity_main_sub_title));

        Phone.run(2000);
        // A disabled device gives the power-off toast; empty slot 2 leads through the unconnected
        // dialog to the device list.
        ItensDevice.getSelected().setEnabled(false);
        Phone.tap(string(R.string.fragment_setting_item_1));
        assertEquals(string(R.string.toast_power_off), toast());
        click(R.id.activity_main_tab_device);
        click(R.id.fragment_device_2);
        openSetting(R.string.fragment_setting_item_1);
        click(R.id.dialog_unconnected_ok);
        Phone.run(600);
        assertTrue(page() instanceof DevicesFragment);
    }

    @Test
    public void usageTimeFollowsTheDeviceAndResets() {
        ItensDevice device = connectA();
        openSetting(R.string.fragment_setting_item_2);
        // The page starts at session 30 and total 0. One minuteOfUse plus a usage report of 5
        // gives session 29 and total 6.
        assertEquals("30", text(R.id.fragment_usage_time_session));
        assertEquals("0", text(R.id.fragment_usage_time_total));
        deviceA().minuteOfUse();
        deviceA().usageReport(5);
        Phone.run(100);
        assertEquals("29", text(R.id.fragment_usage_time_session));
        assertEquals("6", text(R.id.fragment_usage_time_total));
        // A remaining value of 255 shows the continuous label and hides the session unit.
        deviceA().remaining = 255;
        deviceA().minuteOfUse();
        Phone.run(100);
        assertEquals(string(R.string.continuous), text(R.id.fragment_usage_time_session));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fragment_usage_time_session_unit).getVisibility());

        View controller = view(R.id.fragment_usage_time_controller);
        Phone.touch(controller, 500, 458);
        Phone.run(100);
        assertTrue(deviceA().paused);
        assertEquals(R.mipmap.ic_usage_time_controller_play,
                shadowOf(((ImageView) controller).getDrawable()).getCreatedFromResId());
        Phone.touch(controller, 500, 910);
        assertEquals(string(R.string.dialog_reset_usage_time_message), alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        Phone.run(100);
        assertEquals("0", text(R.id.fragment_usage_time_total));
        assertEquals(0, iTensStoreManager.getInstance("0011223344A1").getTotalTime());
        assertEquals(0xa1, last(deviceA().frames));

        device.setEnabled(false);
        Phone.touch(controller, 500, 458);
        assertEquals(string(R.string.toast_power_off), toast());
        deviceA().powerKey();
        Phone.run(300);
        Phone.touch(controller, 500, 458);
        assertNotNull(view(R.id.dialog_unconnected_ok));
    }

    @Test
    public void trackResultsIsStoredPerDevice() {
        connectA();
        openSetting(R.string.fragment_setting_item_3);
        Switch toggle = view(R.id.fragment_track_results_switch);
        // Tracking starts off. Toggling it selects the enable label and saves the flag in that
        // device's store entry.
        assertFalse(toggle.isChecked());
        assertTrue(view(R.id.fragment_track_results_disable).isSelected());
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertTrue(view(R.id.fragment_track_results_enable).isSelected());
        assertFalse(view(R.id.fragment_track_results_disable).isSelected());
        assertTrue(iTensStoreManager.getInstance("0011223344A1").isEnableTrackResults());

        click(R.id.activity_main_back);
        click(R.id.activity_main_tab_device);
        click(R.id.fragment_device_2);
        openSetting(R.string.fragment_setting_item_3);
        toggle = view(R.id.fragment_track_results_switch);
        // On empty slot 2 the toggle springs back unchecked, and the unconnected dialog appears.
        toggle.performClick();
        Phone.run(300);
        assertFalse(toggle.isChecked());
        assertNotNull(view(R.id.dialog_unconnected_ok));
    }

    /**
     * Each controller touch, right side first and then left, opens the level dialog; the picker
     * value set there is the recorded pain level. Back returns to the device page afterwards.
     */
    private void trackedSession(int firstPain, int lastPain) {
        Phone.touch(view(R.id.fragment_device_controller), 900, 500);
        ((NumberPicker) view(R.id.dialog_track_results_level)).setValue(firstPain);
        click(R.id.dialog_track_results_ok);
        Phone.run(200);
        Phone.touch(view(R.id.fragment_device_controller), 100, 500);
        ((NumberPicker) view(R.id.dialog_track_results_level)).setValue(lastPain);
        click(R.id.dialog_track_results_ok);
        Phone.run(600);
        click(R.id.activity_main_back);
        Phone.run(600);
    }

    @Test
    public void chartResultsStepThroughTheStoredTreatments() {
        ItensDevice device = connectA();
        device.setTrackResults(true);
        // Two sessions, with levels 8 then 2 and 5 then 5.
        trackedSession(8, 2);
        trackedSession(5, 5);
        openSetting(R.string.fragment_setting_item_4);
        // The chart opens on the newest treatment, whose equal levels give 0% reduction.
        assertEquals(string(R.string.fragment_chart_results_treatment) + " 2", text(R.id.fragment_chart_result_name));
        assertEquals("0%", text(R.id.fragment_chart_result_relief_reduction_text));

        click(R.id.fragment_chart_result_prev);
        // Treatment 1's expected date and finish time come from its stored start and finish times.
        iTensTreatResult first = device.getTreatResult(device.getTreatResultNames()[0]);
        assertEquals(string(R.string.fragment_chart_results_treatment) + " 1", text(R.id.fragment_chart_result_name));
        assertEquals(new SimpleDateFormat(string(R.string.fragment_chart_results_date_format), Locale.getDefault())
                .format(first.startTime).toUpperCase(), text(R.id.fragment_chart_result_date));
        assertEquals(new SimpleDateFormat("HH:mm").format(first.finishTime), text(R.id.fragment_chart_result_finish_time));
        // Treatment 1 shows 86%, the reduction image's drawable level equals that percentage, and
        // the chart holds one point per recorded level.
        assertEquals("86%", text(R.id.fragment_chart_result_relief_reduction_text));
        assertEquals(86, ((ImageView) view(R.id.fragment_chart_result_relief_reduction_image)).getDrawable().getLevel());
        assertEquals(2, ((java.util.List<?>) ReflectionHelpers.getField(view(R.id.fragment_chart_result_chart), "points")).size());
        click(R.id.fragment_chart_result_next);
        assertEquals(string(R.string.fragment_chart_results_treatment) + " 2", text(R.id.fragment_chart_result_name));

        click(R.id.activity_main_back);
        click(R.id.activity_main_tab_device);
        click(R.id.fragment_device_2);
        openSetting(R.string.fragment_setting_item_4);
        // A device with no stored treatments shows the nothing label and "--:--" as its start
        // time.
        assertEquals(string(R.string.fragment_chart_results_nothing), text(R.id.fragment_chart_result_name));
        assertEquals("--:--", text(R.id.fragment_chart_result_start_time));
    }

    @Test
    public void settingsShowTheAppVersion() {
        click(R.id.activity_main_tab_setting);
        // The version line is the resource string formatted with "1.0" and 1.
        assertEquals(string(R.string.fragment_setting_app_version, "1.0", 1), text(R.id.fragment_setting_version));
    }

    @Test
    public void documentsOpenTheirPdfOrVideo() {
        click(R.id.activity_main_tab_document);
        // Seven documents. The first opens a PdfFragment titled with the document's name, showing
        // a 612 by 792 page bitmap whose pixel at (70, 150) is opaque black.
        assertEquals(7, ((ListView) view(R.id.fragment_document_list)).getCount());
        Phone.tap(string(R.string.fragment_document_item_0));
        Phone.run(600);
        assertTrue(page() instanceof PdfFragment);
        assertEquals(string(R.string.fragment_document_item_0), title());
        Bitmap shown = ReflectionHelpers.getField(view(R.id.fragment_pdf), "page");
        assertArrayEquals(new int[]{612, 792}, new int[]{shown.getWidth(), shown.getHeight()});
        assertEquals(0xFF000000, shown.getPixel(70, 150));

        click(R.id.activity_main_back);
        Phone.tap(string(R.string.fragment_document_item_5));
        // The video items start ACTION_VIEW intents with https URIs, and items 5 and 6 point to
        // different URIs.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https", video.getData().getScheme());
        Phone.tap(string(R.string.fragment_document_item_6));
        assertFalse(video.getData().equals(shadowOf(activity).getNextStartedActivity().getData()));
    }
}
