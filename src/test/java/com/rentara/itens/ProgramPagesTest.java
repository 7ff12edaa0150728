package com.rentara.itens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.fragment.DeviceFragment;
import com.rentara.itens.fragment.DevicesFragment;
import com.rentara.itens.fragment.ManualModeFragment;

import org.junit.Test;

import java.util.Arrays;

import standin.DeviceStandIn;
import standin.Phone;

/** Body part, condition, manual mode and favourite programs on a connected device. */
public class ProgramPagesTest extends AppTestBase {

    private void open(int tile) {
        click(R.id.activity_main_tab_program);
        click(tile);
        // The 600 ms lets the page switch finish before page() or view() is used.
        Phone.run(600);
    }

    private byte[] lastFrame(DeviceStandIn device) {
        return device.frames.get(device.frames.size() - 1);
    }

    private MessageDialog messageDialog() {
        // Returns the first MessageDialog among the activity's fragments, or null when none is
        // showing; callers rely on that null.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialog) {
                return (MessageDialog) fragment;
            }
        }
        return null;
    }

    /** From a program page back to slot 2, which has no device: Commit on the tile's page offers to connect. */
    private void assertUnconnectedOkOpens(int tile, int commit, Class<?> opened) {
        // Leaves the program page, returns to the device page and selects slot 2, which has no
        // device. Commit on the tile's page then opens the unconnected dialog. Callers pass
        // different expected pages: ManualModeFragment for body part and DevicesFragment for
        // manual mode.
        click(R.id.activity_main_back);
        back();
        click(R.id.fragment_device_2);
        open(tile);
        click(commit);
        click(R.id.dialog_unconnected_ok);
        Phone.run(600);
        assertTrue(opened.isInstance(page()));
    }

    private int level(int id) {
        // The drawable level is how these ImageViews show their state: the program number on the
        // body diagram, and the touched area on the manual controller.
        return ((ImageView) view(id)).getDrawable().getLevel();
    }

    @Test
    public void bodyPartSetsTheChosenProgram() {
        connectA();
        open(R.id.fragment_program_body);
        assertEquals(string(R.string.program_name_0), text(R.id.fragment_body_part_mode_name));
        // Prev from program 0 wraps to 10, and next from 10 wraps back to 0, so the diagram cycles
        // through eleven programs.
        click(R.id.fragment_body_part_prev);
        assertEquals(10, level(R.id.fragment_body_part_diagram));
        assertEquals(string(R.string.program_name_10), text(R.id.fragment_body_part_mode_name));
        click(R.id.fragment_body_part_next);
        assertEquals(0, level(R.id.fragment_body_part_diagram));
        // A touch at (615, 605) on the diagram selects program 3.
        Phone.touch(view(R.id.fragment_body_part_diagram), 615, 605);
        assertEquals(3, level(R.id.fragment_body_part_diagram));

        click(R.id.fragment_body_part_commit);
        Phone.run(600);
        // The frame carries 0xa3 followed by the chosen program number, 3.
        assertArrayEquals(new byte[]{(byte) 0xa3, 3}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 4));
        assertTrue(page() instanceof DeviceFragment);
        assertEquals(string(R.string.program_name_3), text(R.id.fragment_device_program_name));

        open(R.id.fragment_program_body);
        // Committing the program that is already running shows the same-mode dialog, anchored at
        // the bottom of the screen.
        click(R.id.fragment_body_part_commit);
        assertNotNull(Phone.find(string(R.string.dialog_same_mode_message)));
        assertEquals(Gravity.BOTTOM, messageDialog().getDialog().getWindow().getAttributes().gravity);
        messageDialog().dismiss();

        // With the device disabled, commit shows the power-off toast instead of sending anything.
        ItensDevice.getSelected().setEnabled(false);
        click(R.id.fragment_body_part_next);
        click(R.id.fragment_body_part_commit);
        assertEquals(string(R.string.toast_power_off), toast());

        assertUnconnectedOkOpens(R.id.fragment_program_body, R.id.fragment_body_part_commit, ManualModeFragment.class);
    }

    @Test
    public void conditionListsItsProgramsAndSetsTheChosenOne() {
        connectA();
        open(R.id.fragment_program_condition);
        ListView list = view(R.id.fragment_condition_list);
        // Device A offers 15 conditions with program 12 preselected; after switching to device B,
        // the list has 13.
        assertEquals(15, list.getCount());
        assertTrue(Phone.find(string(R.string.program_name_12)).isSelected());
        Phone.tap(string(R.string.program_name_19));
        assertTrue(Phone.find(string(R.string.program_name_19)).isSelected());
        click(R.id.fragment_condition_commit);
        Phone.run(600);
        assertArrayEquals(new byte[]{(byte) 0xa3, 19}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 4));
        assertEquals(string(R.string.program_name_19), text(R.id.fragment_device_program_name));

        click(R.id.fragment_device_2);
        // Connecting B brings up the update offer, which is cancelled before returning to the
        // program tab.
        connect(deviceB());
        click(R.id.cancel);
        back();
        open(R.id.fragment_program_condition);
        assertEquals(13, ((ListView) view(R.id.fragment_condition_list)).getCount());
    }

    @Test
    public void manualModeSetsEachParameterAndCommitsThemAll() {
        connectA();
        open(R.id.fragment_program_manual);
        View controller = view(R.id.fragment_manual_mode_controller);
        // Defaults are constant output with pw 200 and pr 100. The upper and lower areas of each
        // side step a value by 10: pw goes 200 to 210 and then, after two lower touches, to 190.
        // pr goes 100 to 110 to 90 the same way.
        assertTrue(view(R.id.fragment_manual_mode_constant).isSelected());
        assertEquals("200", text(R.id.fragment_manual_mode_pw));
        assertEquals("100", text(R.id.fragment_manual_mode_pr));
        Phone.touch(controller, 218, 184);
        assertEquals("210", text(R.id.fragment_manual_mode_pw));
        Phone.touch(controller, 219, 816);
        Phone.touch(controller, 219, 816);
        assertEquals("190", text(R.id.fragment_manual_mode_pw));
        Phone.touch(controller, 781, 178);
        assertEquals("110", text(R.id.fragment_manual_mode_pr));
        Phone.touch(controller, 782, 805);
        Phone.touch(controller, 782, 805);
        assertEquals("90", text(R.id.fragment_manual_mode_pr));
        // A touch at the centre of the controller sets its drawable level to 1.
        Phone.touch(controller, 500, 508);
        assertEquals(1, level(R.id.fragment_manual_mode_controller));

        click(R.id.fragment_manual_mode_modulation);
        assertTrue(view(R.id.fragment_manual_mode_modulation).isSelected());
        assertFalse(view(R.id.fragment_manual_mode_constant).isSelected());
        // Modulation shows pr 50 and pw 200, and burst shows pr 90 again. Clicking burst already
        // sends a frame whose byte 2 is 0xa3, before any commit.
        assertEquals("50", text(R.id.fragment_manual_mode_pr));
        assertEquals("200", text(R.id.fragment_manual_mode_pw));
        click(R.id.fragment_manual_mode_burst);
        assertEquals("90", text(R.id.fragment_manual_mode_pr));
        assertEquals(0xa3, lastFrame(deviceA())[2] & 0xff);

        click(R.id.fragment_manual_mode_timer);
        ((NumberPicker) shadowOf(alert()).getView()).setValue(1);
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.fragment_manual_mode_timer) + "30 " + string(R.string.timer_unit),
                text(R.id.fragment_manual_mode_timer));

        click(R.id.fragment_manual_mode_commit);
        Phone.run(600);
        // Commit sends 0xf1, 99, 0, 1, then pr 90 as it is shown, pw 190 as 19, and the timer 30.
        // The device page then names program 99.
        assertArrayEquals(new byte[]{(byte) 0xf1, 99, 0, 1, 90, 19, 30}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 9));
        assertTrue(page() instanceof DeviceFragment);
        assertEquals(string(R.string.program_name_99), text(R.id.fragment_device_program_name));

        open(R.id.fragment_program_manual);
        click(R.id.fragment_manual_mode_constant);
        Phone.run(100);
        assertArrayEquals(new byte[]{(byte) 0xa9, 1}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 4));
        assertEquals(1, deviceA().outputType);
        assertEquals(1, ItensDevice.getSelected().currentModeParam().outputType);
        click(R.id.fragment_manual_mode_commit);
        assertNotNull(messageDialog());
        messageDialog().dismiss();

        ItensDevice.getSelected().setEnabled(false);
        // When disabled, even changing the output type shows the power-off toast.
        click(R.id.fragment_manual_mode_burst);
        assertEquals(string(R.string.toast_power_off), toast());
        assertUnconnectedOkOpens(R.id.fragment_program_manual, R.id.fragment_manual_mode_commit, DevicesFragment.class);
    }

    @Test
    public void favouritesLoadAndDelete() {
        connectA();
        open(R.id.fragment_program_favorite);
        // With no favourites, the empty view is shown and commit is disabled.
        assertTrue(view(R.id.fragment_favorite_empty).isShown());
        assertFalse(view(R.id.fragment_favorite_commit).isEnabled());
        click(R.id.activity_main_back);

        // Favourites are stored through the device API. "Elbow" holds mode 3; "Manual" holds mode
        // 99, waveform 2 and timer 45. The mode is then set to 5, so loading either favourite
        // changes it.
        ItensDevice device = ItensDevice.getSelected();
        device.setMode(3);
        device.addFavorite("Elbow");
        device.setMode(99);
        device.setWaveform(2);
        device.setTimer(45);
        device.addFavorite("Manual");
        device.setMode(5);
        open(R.id.fragment_program_favorite);
        ListView list = view(R.id.fragment_favorite_list);
        // The favourite added last is listed first and is preselected.
        assertEquals("Manual", list.getItemAtPosition(0));
        assertTrue(Phone.find("Manual").isSelected());
        click(R.id.fragment_favorite_commit);
        Phone.run(600);
        assertArrayEquals(new byte[]{(byte) 0xf1, 99, 1, 2}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 6));
        assertEquals(45, deviceA().timer);
        assertTrue(page() instanceof DeviceFragment);

        open(R.id.fragment_program_favorite);
        Phone.tap("Elbow");
        click(R.id.fragment_favorite_commit);
        Phone.run(600);
        // Loading "Elbow" sends the same 0xa3, 3 frame as choosing program 3 on the body part
        // page.
        assertArrayEquals(new byte[]{(byte) 0xa3, 3}, Arrays.copyOfRange(lastFrame(deviceA()), 2, 4));
        assertEquals(string(R.string.program_name_3), text(R.id.fragment_device_program_name));

        open(R.id.fragment_program_favorite);
        Phone.longPress("Elbow");
        // The long-press menu has a single delete item. Choosing it removes the favourite from the
        // list and from the device's favourite names.
        assertEquals(string(R.string.delete) + " \"Elbow\"", shadowOf(alert()).getItems()[0]);
        shadowOf(alert()).clickOnItem(0);
        Phone.run(300);
        assertNull(Phone.find("Elbow"));
        assertEquals(Arrays.asList("Manual"), Arrays.asList(device.getFavoriteNames()));

        deviceA().powerKey();
        Phone.run(300);
        click(R.id.fragment_favorite_commit);
        click(R.id.dialog_unconnected_ok);
        Phone.run(600);
        assertTrue(page() instanceof DevicesFragment);
    }

    @Test
    public void parametersComeBackWhenTheAppStartsAgain() throws Exception {
        connectA();
        ItensDevice device = ItensDevice.getSelected();
        device.setMode(99);
        device.setWaveform(2);
        device.setTimer(45);

        closeApp();
        // Application.onCreate is run again as on a cold start, and controller and activity are
        // replaced so the helpers act on the new activity.
        activity.getApplication().onCreate();
        controller = Phone.tapIcon();
        activity = (com.rentara.itens.activity.MainActivity) controller.get();
        connectA();
        assertEquals(99, deviceA().mode);
        assertEquals(2, deviceA().waveform);
        assertEquals(45, deviceA().timer);
        assertEquals(string(R.string.program_name_99), text(R.id.fragment_device_program_name));
    }
}
