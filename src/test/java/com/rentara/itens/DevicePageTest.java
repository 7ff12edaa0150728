/*
 * Tests the device page with device A connected: the power button, the areas of the touch
 * controller, lock, the status fields, favourites, the end of tracked and untracked sessions, and
 * the notification the service posts. Each check acts through the UI, then reads both the screen
 * and what A recorded, such as its frames, intensity and flags. Private helpers touch the
 * controller at fixed points, count sent frames by command byte and tap message dialogs that have
 * no buttons.
 */
package com.rentara.itens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.fragment.ChartResultsFragment;
import com.rentara.itens.fragment.DeviceFragment;
import com.rentara.itens.fragment.DevicesFragment;
import com.rentara.itens.service.DaemonService;
import com.rentara.itens.widget.CircleProgressView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.DeviceStandIn;
import standin.Phone;

/** The device page drives a connected device; sessions, favourites and notifications. */
public class DevicePageTest extends AppTestBase {

    private void touchController(int x, int y) {
        // Coordinates are passed to Phone.touch as a point inside the controller view.
        Phone.touch(view(R.id.fragment_device_controller), x, y);
    }

    /**
     * x 900 raises intensity and x 100 lowers it, as the intensity test asserts.
     */
    private void right() {
        touchController(900, 500);
    }

    private void left() {
        touchController(100, 500);
    }

    private int controllerImage() {
        return shadowOf(((ImageView) view(R.id.fragment_device_controller)).getDrawable()).getCreatedFromResId();
    }

    private int frames(DeviceStandIn device, int cmd) {
        int count = 0;
        for (byte[] frame : device.frames) {
            // Byte 2 of each frame is compared with cmd as an unsigned value.
            count += (frame[2] & 0xff) == cmd ? 1 : 0;
        }
        return count;
    }

    /** Taps a message dialog shown without buttons. */
    private void tapMessage() {
        ((View) view(R.id.dialog_message_title).getParent()).performClick();
        // The click above lands on the title's parent, which MessageDialog makes clickable when
        // its buttons are hidden; 300 ms then lets the listener act.
        Phone.run(300);
    }

    @Test
    public void powerTurnsOnAtOnceAndAsksBeforeTurningOff() {
        connectA();
        assertEquals(string(R.string.fragment_device_on), text(R.id.fragment_device_power_text));

        click(R.id.fragment_device_power);
        assertNotNull(Phone.find(string(R.string.dialog_shutdown_message)));
        // Power off asks first, and Cancel must leave the device on with no frame sent.
        click(R.id.dialog_message_cancel);
        assertEquals(0, frames(deviceA(), 0xa0));
        assertEquals(string(R.string.fragment_device_on), text(R.id.fragment_device_power_text));

        // Raising the intensity first lets the test see it reset to 0 after shutdown.
        right();
        click(R.id.fragment_device_power);
        click(R.id.dialog_message_ok);
        Phone.run(100);
        assertEquals(1, deviceA().frames.get(deviceA().frames.size() - 1)[3]);
        assertFalse(deviceA().on);
        assertEquals("0", text(R.id.fragment_device_intensity));
        assertEquals(string(R.string.fragment_device_off), text(R.id.fragment_device_power_text));

        // Turning on needs no prompt: the progress ring shows its label at once, and the frame
        // follows within 100 ms.
        click(R.id.fragment_device_power);
        CircleProgressView ring = view(R.id.activity_main_progress);
        assertEquals(string(R.string.progressing), ReflectionHelpers.getField(ring, "label"));
        Phone.run(100);
        assertEquals(0xa0, last(deviceA().frames));
        assertTrue(deviceA().on);
        assertEquals(string(R.string.fragment_device_on), text(R.id.fragment_device_power_text));
    }

    @Test
    public void theControllerSetsIntensityWithinItsLimits() {
        connectA();
        // The presses run two past ItensDevice.maxIntensity, and the test expects both the
        // intensity and the count of 0xa4 frames to stop at 20.
        for (int i = 0; i < ItensDevice.maxIntensity + 2; i++) {
            right();
        }
        Phone.run(100);
        assertEquals(20, deviceA().intensity1);
        assertEquals(20, frames(deviceA(), 0xa4));
        assertEquals("20", text(R.id.fragment_device_intensity));
        left();
        Phone.run(100);
        assertEquals(19, deviceA().intensity1);
        assertEquals("19", text(R.id.fragment_device_intensity));

        // A touch at (500, 150) must drop intensity to 0 on A and on screen, with 0xae as the last
        // command.
        touchController(500, 150);
        Phone.run(100);
        assertEquals(0xae, last(deviceA().frames));
        assertEquals(0, deviceA().intensity1);
        assertEquals("0", text(R.id.fragment_device_intensity));
        // Lowering from 0 keeps the level at 0.
        left();
        assertEquals(0, ItensDevice.getSelected().getIntensity(1));

        // With the slot disabled in app state, a controller touch gives the power-off toast.
        ItensDevice.getSelected().setEnabled(false);
        right();
        assertEquals(string(R.string.toast_power_off), toast());

        // On empty slot 2 a touch opens UnconnectedDialog, and its OK leads to the Devices page.
        click(R.id.fragment_device_2);
        right();
        click(R.id.dialog_unconnected_ok);
        Phone.run(600);
        assertTrue(page() instanceof DevicesFragment);
    }

    @Test
    public void theBottomAreaPausesAndResumesStimulation() {
        connectA();
        assertEquals(R.mipmap.ic_device_pause, controllerImage());
        // (500, 850) toggles pause, and the controller image swaps between pause and play.
        touchController(500, 850);
        Phone.run(100);
        assertTrue(deviceA().paused);
        assertEquals(0xa7, last(deviceA().frames));
        assertEquals(R.mipmap.ic_device_play, controllerImage());
        touchController(500, 850);
        Phone.run(100);
        assertFalse(deviceA().paused);
        assertEquals(R.mipmap.ic_device_pause, controllerImage());
    }

    @Test
    public void lockLeavesOnlyStopAndUnlock() {
        connectA();
        right();
        click(R.id.fragment_device_lock);
        Phone.run(100);
        assertEquals(0xa8, last(deviceA().frames));
        assertTrue(deviceA().muted);
        assertTrue(view(R.id.fragment_device_lock).isSelected());
        // The frame count is saved so the checks below can show that nothing is sent while locked.
        int sent = deviceA().frames.size();

        click(R.id.fragment_device_power);
        assertEquals(string(R.string.toast_unlock), toast());
        assertNull(Phone.find(string(R.string.dialog_shutdown_message)));
        right();
        left();
        touchController(500, 850);
        // The toast is reset so the tab check proves its own toast, not the one from the power
        // click.
        ShadowToast.reset();
        click(R.id.activity_main_tab_program);
        assertEquals(string(R.string.toast_unlock), toast());
        assertTrue(page() instanceof DeviceFragment);
        Phone.run(100);
        assertEquals(sent, deviceA().frames.size());

        // The area at (500, 150) still sends while locked.
        touchController(500, 150);
        Phone.run(100);
        assertEquals(0xae, last(deviceA().frames));
        click(R.id.fragment_device_lock);
        Phone.run(100);
        assertFalse(deviceA().muted);
        assertFalse(view(R.id.fragment_device_lock).isSelected());
    }

    @Test
    public void theStatusFollowsTheDevice() {
        connectA();
        // A starts on its first program with 30 minutes left.
        assertEquals(string(R.string.program_name_0), text(R.id.fragment_device_program_name));
        assertEquals("30 " + string(R.string.timer_unit), text(R.id.fragment_device_remaining_time));
        // Battery level 2 reaches the icon as its drawable level, and each minute of use lowers
        // the remaining time by one.
        deviceA().setBattery(2);
        deviceA().minuteOfUse();
        Phone.run(100);
        assertEquals(2, ((ImageView) view(R.id.fragment_device_batt)).getDrawable().getLevel());
        assertEquals("29 " + string(R.string.timer_unit), text(R.id.fragment_device_remaining_time));
        // A remaining time of 255 is shown as continuous rather than as a count of minutes.
        deviceA().remaining = 255;
        deviceA().minuteOfUse();
        Phone.run(100);
        assertEquals(string(R.string.continuous), text(R.id.fragment_device_remaining_time));

        right();
        // Open electrodes raise the warning and drop intensity to 0; once they are back on, the
        // warning fades to alpha 0.
        deviceA().electrodesOff();
        Phone.run(600);
        assertEquals(string(R.string.open_circuit_message), text(R.id.fragment_device_warning));
        assertEquals("0", text(R.id.fragment_device_intensity));
        deviceA().electrodesOn();
        Phone.run(600);
        assertEquals(0f, view(R.id.fragment_device_warning).getAlpha(), 0f);

        // A press of A's own power key ends the connection, and the page goes back to unconnected.
        deviceA().powerKey();
        Phone.run(300);
        assertEquals(string(R.string.unconnected), title());
        assertFalse(deviceA().isConnected());
    }

    @Test
    public void theFavouriteButtonSavesTheParameters() {
        connectA();
        click(R.id.fragment_device_favorite);
        ((EditText) view(R.id.dialog_name_text)).setText("Evening");
        // The name is saved on the selected device and listed under the program page's favourites.
        click(R.id.dialog_name_ok);
        assertEquals(string(R.string.toast_add_favorite_success), toast());
        assertEquals(Arrays.asList("Evening"), Arrays.asList(ItensDevice.getSelected().getFavoriteNames()));
        click(R.id.activity_main_tab_program);
        click(R.id.fragment_program_favorite);
        Phone.run(600);
        assertNotNull(Phone.find("Evening"));

        click(R.id.activity_main_back);
        back();
        click(R.id.fragment_device_favorite);
        // Saving again without typing a name fails with the failure toast.
        click(R.id.dialog_name_ok);
        assertEquals(string(R.string.toast_add_favorite_fail), toast());

        // On an empty slot the favourite button shows UnconnectedDialog.
        click(R.id.fragment_device_2);
        click(R.id.fragment_device_favorite);
        assertNotNull(view(R.id.dialog_unconnected_ok));
    }

    @Test
    public void aTrackedSessionAsksThePainLevelAndShowsItsResult() {
        connectA();
        // With tracking on, both raising and lowering ask for a pain level, answered with 8 and
        // then 3.
        ItensDevice.getSelected().setTrackResults(true);
        right();
        ((NumberPicker) view(R.id.dialog_track_results_level)).setValue(8);
        click(R.id.dialog_track_results_ok);
        Phone.run(200);
        left();
        ((NumberPicker) view(R.id.dialog_track_results_level)).setValue(3);
        click(R.id.dialog_track_results_ok);
        Phone.run(600);

        // The session then ends: 0xae is sent, the start time is cleared, one result is stored and
        // its chart opens, with 71% expected for 8 then 3.
        assertEquals(0xae, last(deviceA().frames));
        assertFalse(ItensDevice.getSelected().hasStartTime());
        assertEquals(1, ItensDevice.getSelected().getTreatResultNames().length);
        assertTrue(page() instanceof ChartResultsFragment);
        assertEquals(string(R.string.fragment_chart_results_treatment) + " 1", text(R.id.fragment_chart_result_name));
        assertEquals("71%", text(R.id.fragment_chart_result_relief_reduction_text));
    }

    @Test
    public void anUntrackedSessionEndsWithTheFinishDialog() {
        connectA();
        right();
        assertTrue(ItensDevice.getSelected().hasStartTime());
        // A remaining time of 1 plus one minute of use ends the session and raises the finish
        // message, titled with the slot and the name.
        deviceA().remaining = 1;
        deviceA().minuteOfUse();
        Phone.run(300);
        assertTrue(ItensDevice.getSelected().hasFinishTime());
        assertEquals("(1)iTENS", text(R.id.dialog_message_title));
        assertEquals(string(R.string.dialog_treat_finish_message), text(R.id.dialog_message_text));
        // Dismissing the message sends 0xae and clears the start time.
        tapMessage();
        assertEquals(0xae, last(deviceA().frames));
        assertFalse(ItensDevice.getSelected().hasStartTime());

        right();
        // A finish message raised while the activity is stopped must appear once it is restarted
        // and resumed.
        controller.pause().stop();
        left();
        controller.restart().resume();
        Phone.run(300);
        assertEquals("(1)iTENS", text(R.id.dialog_message_title));
    }

    @Test
    public void theServiceNotifiesOnlyWhileAnotherAppIsInFront() {
        connectA();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        right();
        left();
        // While the app's own process is in front, ending a session gives only the message dialog
        // and no notification; the dialog is then tapped away.
        assertNull(shadowOf(notifications).getNotification(0));
        tapMessage();

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, null);
        // Marking the app's process as cached makes the service treat the app as being in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
        right();
        left();
        // Notification 0 carries the slot and name as its title, the service's channel, the finish
        // text and an intent back to MainActivity.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("(1)iTENS", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DaemonService.CHANNEL_ID, notification.getChannelId());
        assertEquals(string(R.string.notify_treat_finish_message), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        deviceA().walkAway();
        // The same notification id is reused: after A leaves range, its text changes to the
        // lost-link message within 12 s.
        waitFor(12000, () -> shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT)
                .equals(string(R.string.notify_link_lost_message)));
        notification = shadowOf(notifications).getNotification(0);
        assertEquals(string(R.string.notify_link_lost_message), notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
