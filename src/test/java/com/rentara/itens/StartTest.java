/*
 * Checks what a fresh start sets up, the tab switching and the Back chain that ends in the exit
 * dialog. Each test begins on the activity built by AppTestBase. The start test reads results left
 * by App.onCreate: the replaced monospace font, a log entry under a fixed tag, the selected
 * device, the loaded firmware and the first started service.
 */
package com.rentara.itens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;

import com.rentara.itens.activity.MainActivity;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.fragment.BodyPartFragment;
import com.rentara.itens.fragment.DeviceFragment;
import com.rentara.itens.fragment.DocumentFragment;
import com.rentara.itens.fragment.ProgramFragment;
import com.rentara.itens.fragment.SettingFragment;
import com.rentara.itens.service.DaemonService;
import com.rentara.itens.updater.FirmwareLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.Phone;

/** The app starts on the device page, set up by App.onCreate; tabs and Back. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheDevicePage() {
        // The app starts on the unconnected device page, with the tab bar untranslated and its
        // bottom on the window's bottom edge.
        assertTrue(page() instanceof DeviceFragment);
        assertEquals(string(R.string.unconnected), title());
        assertTrue(view(R.id.activity_main_tab_device).isSelected());
        View tabs = view(R.id.activity_main_tab_widget);
        assertEquals(0f, tabs.getTranslationY(), 0f);
        assertEquals(activity.getWindow().getDecorView().getHeight(), tabs.getBottom());

        assertNotSame(Typeface.DEFAULT, Typeface.MONOSPACE);
        // MONOSPACE has been replaced by the font loaded from the assets; the two typefaces are
        // compared through toString.
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "fonts/calibri.otf").toString(), Typeface.MONOSPACE.toString());
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").size() > 0);
        // Slot 1 is selected, the firmware loader holds nine records, and DaemonService is the
        // first service started.
        assertEquals(1, ItensDevice.getSelected().getIndex());
        assertEquals(9, FirmwareLoader.getInstance().getRecordCount());
        assertTrue(services.get(0) instanceof DaemonService);
    }

    @Test
    public void aPhoneWithoutBluetoothLeIsToldAtStart() throws Exception {
        // The old activity is torn down before BLE is switched off, so the relaunched activity
        // sees the missing feature and shows the unsupported alert.
        controller.pause().stop().destroy();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        controller = Phone.tapIcon();
        activity = (MainActivity) controller.get();
        Phone.run(300);

        assertEquals(string(R.string.unsupportBle), alertMessage());
    }

    @Test
    public void tabsShowTheirPages() {
        click(R.id.activity_main_tab_program);
        assertTrue(page() instanceof ProgramFragment);
        assertEquals(string(R.string.fragment_program_title), title());
        assertTrue(view(R.id.activity_main_tab_program).isSelected());
        assertFalse(view(R.id.activity_main_tab_device).isSelected());

        click(R.id.activity_main_tab_document);
        assertTrue(page() instanceof DocumentFragment);
        assertEquals(string(R.string.fragment_document_title), title());

        click(R.id.activity_main_tab_setting);
        assertTrue(page() instanceof SettingFragment);
        assertEquals(string(R.string.fragment_setting_title), title());
        assertTrue(view(R.id.activity_main_tab_setting).isSelected());
        assertFalse(view(R.id.activity_main_tab_document).isSelected());

        View shown = page().getView();
        // Tapping the current tab again keeps the same view instance, so the page is not rebuilt.
        click(R.id.activity_main_tab_setting);
        Phone.run(600);
        assertSame(shown, page().getView());
    }

    @Test
    public void backReturnsToTheDevicePageWhichAsksBeforeQuitting() {
        click(R.id.activity_main_tab_program);
        click(R.id.fragment_program_body);
        Phone.run(600);
        assertTrue(page() instanceof BodyPartFragment);
        // The title bar's back button returns from a program page to the program list, and system
        // Back then returns to the device page.
        click(R.id.activity_main_back);
        Phone.run(600);
        assertTrue(page() instanceof ProgramFragment);

        back();
        assertTrue(page() instanceof DeviceFragment);
        assertTrue(view(R.id.activity_main_tab_device).isSelected());

        // On the device page, Back asks before quitting. Negative only closes the dialog, positive
        // moves the task to the back without finishing, and neutral stops DaemonService and
        // finishes the activity.
        back();
        assertTrue(alertMessage().contains(string(R.string.dialog_exit)));
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alert().isShowing());
        assertFalse(activity.isFinishing());

        back();
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        back();
        alertButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DaemonService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
