/*
 * Drives the manual stimulation screen for the selected device. A touch image with seven hotspots
 * and five buttons send changes to ItensDevice, and after each change only the affected readouts
 * are reloaded from the device rather than updated locally. Every action first checks that the
 * selected device is connected and then that it is powered on, and otherwise shows the unconnected
 * dialog or a throttled power-off toast. onCreateView must run before any listener fires, since it
 * creates the dialog helper, binds the views and fills them once through refreshAll.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.util.DialogHelper;
import com.etsmart.widget.TouchView;

public class ManualModeFragment extends Page {
    protected Button burstButton;
    protected Button constantButton;
    protected Button modulationButton;
    protected TouchView controller;
    protected TextView pulseWidthText;
    protected TextView pulseRateText;
    protected Button timerButton;
    protected Button commitButton;
    protected DialogHelper helper;
    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs the
     * fragment, and that is where the delayed reset of toastShowing later runs.
     */
    protected Handler handler=new Handler();
    /**
     * Stays true for 2000 ms after a power-off toast is shown, and while it is true further
     * power-off toasts are dropped.
     */
    protected boolean toastShowing=false;

    /**
     * Hotspot ids match the last argument of the hotspots set in onCreateView. Ids 0 and 1 adjust
     * pulse width, 2 to 4 select waveforms 0 to 2, and 5 and 6 raise and lower the pulse rate and
     * refresh its readout. Only the readout that an action affects is refreshed.
     */
    protected TouchView.OnTouchClickListener controllerListener=new TouchView.OnTouchClickListener() {
        @Override
        public void onClick(int hotspot) {
            // The device is looked up again on every tap rather than cached, so a change of
            // selected device between taps is picked up.
            ItensDevice device=ItensDevice.getSelected();
            if (device.isConnected()) {
                if (device.isPoweredOn()) {
                    // An id with no matching case falls through the switch and changes nothing.
                    switch (hotspot) {
                        case 0:
                            device.increasePulseWidth1();
                            refreshPulseWidth();
                            break;
                        case 1:
                            device.decreasePulseWidth1();
                            refreshPulseWidth();
                            break;
                        case 2:
                            device.setWaveform(0);
                            refreshLevel();
                            break;
                        case 3:
                            device.setWaveform(1);
                            refreshLevel();
                            break;
                        case 4:
                            device.setWaveform(2);
                            refreshLevel();
                            break;
                        case 5:
                            device.increasePulseRate1();
                            refreshPulseRate();
                            break;
                        case 6:
                            device.decreasePulseRate1();
                            refreshPulseRate();
                            break;
                    }
                } else {
                    showPowerOffToast();
                }
            } else {
                showUnconnectedDialog();
            }
        }
    };

    protected View.OnClickListener buttonListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same connected-then-powered-on gate as the controller listener applies here, so
            // the timer and commit buttons are also unavailable while the device is off.
            ItensDevice device=ItensDevice.getSelected();
            if (device.isConnected()) {
                if (device.isPoweredOn()) {
                    switch (v.getId()) {
                        // Output types 0, 1 and 2 pair with the burst, constant and modulation
                        // buttons. After the type is set, the selected button and both pulse
                        // readouts are reloaded so they show what the device now reports.
                        case R.id.fragment_manual_mode_burst:
                            device.setOutputType(0);
                            refreshModeButtons();
                            refreshPulseWidth();
                            refreshPulseRate();
                            break;
                        case R.id.fragment_manual_mode_constant:
                            device.setOutputType(1);
                            refreshModeButtons();
                            refreshPulseWidth();
                            refreshPulseRate();
                            break;
                        case R.id.fragment_manual_mode_modulation:
                            device.setOutputType(2);
                            refreshModeButtons();
                            refreshPulseWidth();
                            refreshPulseRate();
                            break;
                        case R.id.fragment_manual_mode_commit:
                            // The first commit press puts the device in mode 99 and switches to
                            // the device page. When the device is already in mode 99, the press
                            // shows the commit dialog instead.
                            if(device.getMode()!=99){
                                device.setMode(99);
                                // Switches to the shared device page held by forTab(1) rather than
                                // to a new instance.
                                switchFragment(forTab(1));
                            }else {
                                showCommitDialog();
                            }
                            break;
                        case R.id.fragment_manual_mode_timer:
                            // Opening the timer picker sits behind the same connection and power
                            // checks as the output buttons.
                            showTimerPicker();
                            break;
                    }
                } else {
                    showPowerOffToast();
                }
            } else {
                showUnconnectedDialog();
            }
        }
    };

    /**
     * Runs after Page.resetFields so these values overwrite its defaults, and the subtitle is
     * resolved again from the selected device on each reset. tabIndex 2 is the same value the
     * program page uses, and that page pushes this screen.
     */
    @Override
    protected void resetFields() {
        super.resetFields();
        title = currentActivity().getString(R.string.fragment_manual_mode_title);
        subtitle = resolveSubtitle();
        circleShiftX = 0.9f;
        circleShiftY = 0.3f;
        circleScale = 5;
        sideMenu = true;
        backVisible = true;
        footerHidden = true;
        topInsetDp = 70;
        tabIndex = 2;
    }

    /**
     * Only the dialog's OK button pushes a new DevicesFragment; any other button id pushes
     * nothing.
     */
    protected void showUnconnectedDialog() {
        UnconnectedDialog dialog = new UnconnectedDialog();
        dialog.setListener(new UnconnectedDialog.UnconnectedListener() {
            @Override
            public void onButtonClicked(int id) {
                if (id == R.id.dialog_unconnected_ok) {
                    pushFragment(new DevicesFragment());
                }
            }
        });

        dialog.show(getFragmentManager(), null);
    }

    /**
     * Shows a bottom-anchored message dialog with its buttons hidden, and nothing is read back
     * from it.
     */
    protected void showCommitDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setButtonsVisible(false);
        dialog.setGravity(Gravity.BOTTOM);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Example: taps at 0 s and 1 s give one toast, because the flag set by the first tap stays
     * true until the posted reset runs at 2 s, while a tap at 2.5 s shows a second toast.
     */
    protected void showPowerOffToast() {
        if (!toastShowing) {
            toastShowing=true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastShowing=false;
                }
            }, 2000);

            Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showTimerPicker() {
        // The last index is the fallback used when the device's current timer matches no entry.
        // For example, with four options the picker opens at index 3 unless an earlier value
        // matches.
        int defaultValue = ItensDevice.timerOptions.length - 1;
        String[] options = new String[ItensDevice.timerOptions.length];
        int selectedOption = defaultValue;

        // Labels are built in the same order as timerOptions, so a picker index maps straight back
        // to a timer value. If the current timer appears more than once, the last matching index
        // wins because the loop keeps overwriting selectedOption.
        for (int i = 0; i < ItensDevice.timerOptions.length; i++) {
            int value = ItensDevice.timerOptions[i];
            // The value 255 is labelled with the continuous string instead of its number.
            if (value == 255) {
                options[i] = currentActivity().getString(R.string.continuous);
            }
            else {
                options[i] = "" + value;
            }

            if (value == ItensDevice.getSelected().getTimer()) {
                selectedOption = i;
            }
        }

        helper.showNumberPicker(R.string.dialog_select_timer, selectedOption, defaultValue, 0, defaultValue, options, null,
                                new DialogHelper.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(int selectedOption) {
                // The chosen index is turned back into its stored option value before it reaches
                // the device, and then the timer label is rebuilt from the device.
                ItensDevice.getSelected().setTimer(ItensDevice.timerOptions[selectedOption]);
                refreshTimerLabel();
            }
        }, null);
    }

    /**
     * Reloads every readout from the selected device; onCreateView calls it once after binding the
     * views.
     */
    protected void refreshAll() {
        refreshModeButtons();
        refreshLevel();
        refreshPulseWidth();
        refreshPulseRate();
        refreshTimerLabel();
    }

    /**
     * Exactly one button is selected when the output type is 0, 1 or 2, and any other value leaves
     * all three unselected.
     */
    protected void refreshModeButtons() {
        int mode = ItensDevice.getSelected().getOutputType();
        burstButton.setSelected(0 == mode);
        constantButton.setSelected(1 == mode);
        modulationButton.setSelected(2 == mode);
    }

    protected void refreshLevel() {
        // The waveform number 0 to 2, set by hotspots 2 to 4, is passed directly as the touch
        // view's image level.
        controller.setImageLevel(ItensDevice.getSelected().getWaveform());
    }

    protected void refreshPulseWidth() {
        pulseWidthText.setText("" + ItensDevice.getSelected().getPulseWidth1());
    }

    protected void refreshPulseRate() {
        pulseRateText.setText("" + ItensDevice.getSelected().getPulseRate1());
    }

    protected void refreshTimerLabel() {
        // The label is the fixed prefix string followed by the device's own timer text, so the
        // device decides how the value is worded.
        timerButton.setText(currentActivity().getString(R.string.fragment_manual_mode_timer)+ItensDevice.getSelected().getTimerText());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // inflateContent pads the view from the page settings, so resetFields must already have
        // run, which onCreate does.
        View content=inflateContent(inflater, container, R.layout.fragment_manual_mode);
        // The helper is created only here, so showTimerPicker works only once the view exists.
        helper=DialogHelper.create(currentActivity());
        burstButton=(Button) content.findViewById(R.id.fragment_manual_mode_burst);
        constantButton=(Button) content.findViewById(R.id.fragment_manual_mode_constant);
        modulationButton=(Button) content.findViewById(R.id.fragment_manual_mode_modulation);
        controller=(TouchView) content.findViewById(R.id.fragment_manual_mode_controller);
        pulseWidthText=(TextView) content.findViewById(R.id.fragment_manual_mode_pw);
        pulseRateText=(TextView) content.findViewById(R.id.fragment_manual_mode_pr);
        timerButton=(Button) content.findViewById(R.id.fragment_manual_mode_timer);
        commitButton=(Button) content.findViewById(R.id.fragment_manual_mode_commit);

        // All five buttons share one listener that switches on the view id.
        burstButton.setOnClickListener(buttonListener);
        constantButton.setOnClickListener(buttonListener);
        modulationButton.setOnClickListener(buttonListener);
        timerButton.setOnClickListener(buttonListener);
        commitButton.setOnClickListener(buttonListener);
        controller.setOnTouchClickListener(controllerListener);
        controller.setHotspots(new TouchView.Hotspot[]{new TouchView.Hotspot(130, 77, 307, 291, 0),
                               new TouchView.Hotspot(129, 705, 309, 928, 1),
                               new TouchView.Hotspot(411, 100, 588, 363, 2),
                               new TouchView.Hotspot(411, 384, 590, 633, 3),
                               new TouchView.Hotspot(411, 647, 591, 914, 4),
                               new TouchView.Hotspot(691, 67, 871, 290, 5),
                               new TouchView.Hotspot(693, 688, 872, 923, 6)});

        // Fills the views from device state before the view is returned, without the connection
        // checks the listeners apply.
        refreshAll();
        return content;
    }
}
