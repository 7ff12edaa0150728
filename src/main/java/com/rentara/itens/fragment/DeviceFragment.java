/*
 * Drives the control screen for the selected ItensDevice. It binds the layout's views, routes taps
 * on a four-hotspot controller and on the buttons to device calls, and mirrors device state back
 * into the views through the refresh methods. Most actions are gated on the mute state, the
 * connection and the power, and fall back to an unlock toast, an unconnected dialog or a power-off
 * toast. Local broadcasts, received only between onStart and onStop, trigger targeted refreshes,
 * while onResume and channel selection run refreshAll. Every refresh reads
 * ItensDevice.getSelected() afresh, so the selected channel is static state shared by all of them.
 */
package com.rentara.itens.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.AddFavoriteDialog;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.util.DensityUtils;
import com.etsmart.widget.TouchView;

public class DeviceFragment extends Page {

    protected ImageView powerButton;
    protected TextView powerText;
    protected ImageView batteryIcon;
    protected TouchView controller;
    protected TextView intensityText;
    protected ImageView lockButton;
    protected ImageView connectButton;
    protected ImageView favoriteButton;
    protected TextView remainingTitle;
    protected TextView remainingTime;
    protected TextView programName;
    protected TextView warningText;

    protected Button channel1Button;
    protected Button channel2Button;
    protected Button channel3Button;
    protected Button channel4Button;

    /**
     * Handler built with the fragment's construction thread's Looper; used only to clear the two
     * toast flags after 2000 ms.
     */
    protected Handler handler = new Handler();
    /**
     * The two flags below throttle their toasts: once a toast is shown, further requests are
     * dropped until the delayed reset runs.
     */
    protected boolean lockToastShown = false;
    protected boolean powerOffToastShown = false;

    /**
     * Handles the hotspot ids 0 to 3 that onCreateView registers on the controller. The device is
     * taken from getSelected on each tap.
     */
    protected TouchView.OnTouchClickListener touchListener = new TouchView.OnTouchClickListener() {
        @Override
        public void onClick(int hotspot) {
            final ItensDevice device = ItensDevice.getSelected();

            switch (hotspot) {
                // Unlike the other hotspots, connection is checked before mute here. A muted but
                // connected and powered device still stops its treatment, and the unlock toast
                // appears only when the device is muted and disconnected.
                case 0: //Top
                    if (device.isConnected()) {
                        // While the device is off, every control asks the user to power on
                        // first.
                        if (device.isPoweredOn()) {
                            if (hotspot == 0) {
                                // The three readouts are refreshed directly after the stop call.
                                device.stopTreatment();
                                refreshPlayback();
                                refreshIntensity();
                                refreshRemainingTime();
                            }
                        } else {
                            showPowerOffToast();
                        }
                    } else if (device.isMuted()) {
                        showUnlockToast();
                    } else {
                        showUnconnectedDialog();
                    }
                    break;

                case 1: //Left
                case 2: //Right
                case 3: //Bottom
                    // Mute is checked first here, so a muted device shows the unlock toast
                    // whatever its connection or power.
                    if (!device.isMuted()) {
                        if (device.isConnected()) {
                            if (device.isPoweredOn()) {
                                switch (hotspot) {
                                    case 1: //Left
                                        // Only channel 1 intensity is changed, which is also the
                                        // only intensity refreshIntensity shows.
                                        device.decreaseIntensity1();
                                        break;

                                    case 2: //Right
                                        device.increaseIntensity1();
                                        break;

                                    case 3: //Bottom
                                        // Toggles the lock against isLockedOn, the same flag
                                        // that refreshPlayback uses to choose the play or pause
                                        // icon.
                                        device.setLocked(!device.isLockedOn());
                                        refreshPlayback();
                                        break;
                                }

                                // Runs after all three hotspots, including Bottom, which does not
                                // change intensity itself.
                                refreshIntensity();
                            } else {
                                showPowerOffToast();
                            }
                        } else {
                            showUnconnectedDialog();
                        }
                    } else {
                        showUnlockToast();
                    }
                    break;
            }
        }
    };

    /**
     * Two successive switches on the view id: the first handles only the lock button, the second
     * every other button. The lock button is outside the mute gate, so it is the one button that
     * can unmute.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ItensDevice device = ItensDevice.getSelected();

            switch (view.getId()) {
                case R.id.fragment_device_lock:
                    if (device.isConnected()) {
                        if (device.isPoweredOn()) {
                            // The lock button toggles isMuted, not isLockedOn. refreshLock shows
                            // the result as the lock button's selected state.
                            device.setMuted(!device.isMuted());
                            refreshLock();
                        } else {
                            showPowerOffToast();
                        }
                    } else {
                        showUnconnectedDialog();
                    }

                    break;
            }

            switch (view.getId()) {
                case R.id.fragment_device_1:
                case R.id.fragment_device_2:
                case R.id.fragment_device_3:
                case R.id.fragment_device_4:
                case R.id.fragment_device_connect:
                case R.id.fragment_device_favorite:
                case R.id.fragment_device_power:
                    // While muted, every button in this group, even connect and favorite, only
                    // shows the unlock toast.
                    if (!device.isMuted()) {
                        switch (view.getId()) {
                            case R.id.fragment_device_power:
                                if (device.isConnected()) {
                                    if (device.isPoweredOn()) {
                                        // Turning off needs confirmation; turning on happens at
                                        // once, with a progress message and 2000 passed as its
                                        // duration.
                                        confirmShutdown();
                                    } else {
                                        showMessageRes(R.string.progressing, 2000);
                                        device.setEnabled(true);
                                        refreshPower();
                                    }
                                } else {
                                    showUnconnectedDialog();
                                }
                                break;

                            case R.id.fragment_device_connect:
                                pushFragment(new DevicesFragment());
                                break;

                            case R.id.fragment_device_favorite:
                                // Adding a favorite needs hasStore; without it the unconnected
                                // dialog is shown instead.
                                if (device.hasStore()) {
                                    showAddFavoriteDialog();
                                } else {
                                    showUnconnectedDialog();
                                }
                                break;

                            case R.id.fragment_device_1:
                                selectChannel(1);
                                break;

                            case R.id.fragment_device_2:
                                selectChannel(2);
                                break;

                            case R.id.fragment_device_3:
                                selectChannel(3);
                                break;

                            case R.id.fragment_device_4:
                                selectChannel(4);
                                break;
                        }
                    } else {
                        showUnlockToast();
                    }
                    break;
            }
        }
    };

    /**
     * Dispatches on the broadcast action. Channel 2 intensity, phase and total time are registered
     * but ignored.
     */
    protected BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ItensDevice.BROADCAST_CONN_NOTIFY)) {
                // A missing index gives -1, which matches no channel chosen through the
                // channel buttons (1 to 4).
                int deviceIndex = intent.getIntExtra(ItensDevice.EXTRA_DEVICE_INDEX, -1);
                // A connection change on the selected device refreshes every view; on another
                // device only the channel buttons change.
                if (deviceIndex == ItensDevice.getSelected().getIndex()) {
                    refreshAll();
                } else {
                    refreshChannels();
                }
            } else if (action.equals(ItensDevice.BROADCAST_BATT)) {
                refreshBattery();
            } else if (action.equals(ItensDevice.BROADCAST_CH1_INTENSITY)) {
                refreshIntensity();
            } else if (action.equals(ItensDevice.BROADCAST_CH2_INTENSITY)) {
                //Ignore
            } else if (action.equals(ItensDevice.BROADCAST_MODE)) {
                refreshProgramName();
            } else if (action.equals(ItensDevice.BROADCAST_OPEN_CIRCUIT)) {
                refreshWarning();
            } else if (action.equals(ItensDevice.BROADCAST_PHASE)) {
                //Ignore
            } else if (action.equals(ItensDevice.BROADCAST_REMAINING_TIME)) {
                refreshRemainingTime();
            } else if (action.equals(ItensDevice.BROADCAST_TOTAL_TIME)) {
                //Ignore
            }
        }
    };

    /**
     * Returns a new filter with the nine actions that statusReceiver checks; onStart builds one
     * each time it registers.
     */
    protected static IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ItensDevice.BROADCAST_CONN_NOTIFY);
        intentFilter.addAction(ItensDevice.BROADCAST_BATT);
        intentFilter.addAction(ItensDevice.BROADCAST_CH1_INTENSITY);
        intentFilter.addAction(ItensDevice.BROADCAST_CH2_INTENSITY);
        intentFilter.addAction(ItensDevice.BROADCAST_MODE);
        intentFilter.addAction(ItensDevice.BROADCAST_OPEN_CIRCUIT);
        intentFilter.addAction(ItensDevice.BROADCAST_PHASE);
        intentFilter.addAction(ItensDevice.BROADCAST_REMAINING_TIME);
        intentFilter.addAction(ItensDevice.BROADCAST_TOTAL_TIME);

        return intentFilter;
    }

    /**
     * The parameter is a channel number from 1 to 4. The index is set first so that tryInit, the
     * refresh and rebroadcastFinish all act on the newly selected device.
     */
    protected void selectChannel(int device) {
        ItensDevice.setSelectedIndex(device);
        tryInit();
        refreshAll();
        ItensDevice.getSelected().rebroadcastFinish();
    }

    protected void setProgramName(String text) {
        programName.setText(text);
    }

    protected void showWarning(String text, int duration) {
        // newSize starts at the warning text's size. With a warning, the three labels animate to
        // that size; without one, to 1.4 times it, e.g. 20 px becomes 28 px.
        float newSize = warningText.getTextSize();

        // A null or empty text hides the warning: it fades out instead of shaking.
        if ((text != null) && (text.length() >= 1)) {
            warningText.setText(text);
            AnimatorSet animatorSet = new AnimatorSet();

            // The fade-in runs together with the first +5 dp shift, then the view moves to -5 dp,
            // +5 dp and back to 0.
            ObjectAnimator[] array = new ObjectAnimator[5];
            array[0] = ObjectAnimator.ofFloat(warningText, View.ALPHA, 1f);
            array[1] = ObjectAnimator.ofFloat(warningText, View.TRANSLATION_X, DensityUtils.dpToPx(currentActivity(), 5.0F));
            array[2] = ObjectAnimator.ofFloat(warningText, View.TRANSLATION_X, DensityUtils.dpToPx(currentActivity(), -5.0F));
            array[3] = ObjectAnimator.ofFloat(warningText, View.TRANSLATION_X, DensityUtils.dpToPx(currentActivity(), 5.0F));
            array[4] = ObjectAnimator.ofFloat(warningText, View.TRANSLATION_X, DensityUtils.dpToPx(currentActivity(), 0.0F));

            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.play(array[0]).with(array[1]);
            animatorSet.play(array[1]).before(array[2]);
            animatorSet.play(array[2]).before(array[3]);
            animatorSet.play(array[3]).before(array[4]);

            // AnimatorSet.setDuration applies to each child, and four shifts run in sequence, so
            // duration 100 shakes for about 400 ms; duration 0 jumps straight to the end.
            animatorSet.setDuration(duration);
            animatorSet.start();
        } else {
            newSize = (float) (newSize * 1.4);

            warningText.animate().alpha(0.0f).setDuration(duration).start();
        }

        // Starts from remainingTime's current size, so repeated calls animate from wherever the
        // last animation left the labels.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(remainingTime.getTextSize(), newSize);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // Pixel units, because getTextSize returns pixels.
                remainingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                remainingTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);

                // Program names over 25 characters get 70% of the size, e.g. 28 px becomes 19.6
                // px.
                if (programName.getText().length() > 25) value = value * 0.7F;

                programName.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    protected void setPowerOn(boolean on) {
        powerButton.setSelected(on);
        powerText.setText(on ? R.string.fragment_device_on : R.string.fragment_device_off);
    }

    protected void setBatteryLevel(int batteryLevel) {
        // The battery value is passed unchanged as the drawable level, so the icon's drawable
        // picks its image from that number.
        batteryIcon.setImageLevel(batteryLevel);
    }

    protected void setPlaying(boolean playing) {
        // True shows the play icon, false the pause icon; refreshPlayback feeds this from
        // isLockedOn.
        if (playing) {
            controller.setImageResource(R.mipmap.ic_device_play);
        } else {
            controller.setImageResource(R.mipmap.ic_device_pause);
        }
    }

    protected void setIntensity(int intensity) {
        // Concatenation with an empty string gives the decimal text of the int.
        intensityText.setText("" + intensity);
    }

    protected void setLocked(boolean locked) {
        // The selected state here mirrors isMuted, as refreshLock passes it.
        lockButton.setSelected(locked);
    }

    @Override
    protected void resetFields() {
        // The Page fields are set after super, so these values replace its defaults.
        super.resetFields();
        title = resolveSubtitle();
        circleShiftX = -1;
        circleShiftY = -2.5f;
        circleScale = 5;

        tabIndex = 1;
    }

    protected void setRemainingTime(int remainingTime) {
        // The value passed in comes from getRemainingTime, and ItensDevice.timerText formats it.
        this.remainingTime.setText(ItensDevice.timerText(currentActivity(), remainingTime));
    }

    protected void setConnected(boolean connected) {
        connectButton.setSelected(connected);
    }

    /**
     * Only the OK button opens the device list; any other button id does nothing in this listener.
     */
    protected void showUnconnectedDialog() {
        UnconnectedDialog dialog = new UnconnectedDialog();
        dialog.setListener(new UnconnectedDialog.UnconnectedListener() {
            @Override
            public void onButtonClicked(int resId) {
                if (resId == R.id.dialog_unconnected_ok) {
                    pushFragment(new DevicesFragment());
                }
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    protected void showOpenCircuitWarning(int duration) {
        ItensDevice device = ItensDevice.getSelected();
        String text = null;

        // text stays null with no selected device or no open circuit, which makes showWarning hide
        // the warning.
        if ((device != null) && device.isOpenCircuit()) {
            text = currentActivity().getString(R.string.open_circuit_message);
        }

        showWarning(text, duration);
    }

    /**
     * Only the OK button powers the device off; the power, intensity and playback views are then
     * refreshed.
     */
    protected void confirmShutdown() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(currentActivity().getString(R.string.dialog_default_title));
        dialog.setMessage(currentActivity().getString(R.string.dialog_shutdown_message));
        dialog.setListener(new MessageDialog.MessageListener() {
            @Override
            public void onButtonClicked(int resId) {
                if (resId == R.id.dialog_message_ok) {
                    ItensDevice.getSelected().setEnabled(false);
                    refreshPower();
                    refreshIntensity();
                    refreshPlayback();
                }
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    /**
     * The background shows the connection of each of the four devices on its own, and a null
     * device gets the plain background. The selected state marks only the button that matches
     * deviceIndex.
     */
    protected void highlightChannel(int deviceIndex) {
        ItensDevice device;

        if (((device = ItensDevice.getDevice(1)) != null) && device.isConnected()) {
            channel1Button.setBackgroundResource(R.drawable.fragment_device_btn_connected_bg);
        } else {
            channel1Button.setBackgroundResource(R.drawable.fragment_device_btn_bg);
        }

        if (((device = ItensDevice.getDevice(2)) != null) && device.isConnected()) {
            channel2Button.setBackgroundResource(R.drawable.fragment_device_btn_connected_bg);
        } else {
            channel2Button.setBackgroundResource(R.drawable.fragment_device_btn_bg);
        }

        if (((device = ItensDevice.getDevice(3)) != null) && device.isConnected()) {
            channel3Button.setBackgroundResource(R.drawable.fragment_device_btn_connected_bg);
        } else {
            channel3Button.setBackgroundResource(R.drawable.fragment_device_btn_bg);
        }

        if (((device = ItensDevice.getDevice(4)) != null) && device.isConnected()) {
            channel4Button.setBackgroundResource(R.drawable.fragment_device_btn_connected_bg);
        } else {
            channel4Button.setBackgroundResource(R.drawable.fragment_device_btn_bg);
        }

        // An index outside 1 to 4, such as -1, leaves no button selected.
        channel1Button.setSelected(1 == deviceIndex);
        channel2Button.setSelected(2 == deviceIndex);
        channel3Button.setSelected(3 == deviceIndex);
        channel4Button.setSelected(4 == deviceIndex);
    }

    protected void showAddFavoriteDialog() {
        AddFavoriteDialog dialog = new AddFavoriteDialog();
        dialog.setListener(new AddFavoriteDialog.AddFavoriteListener() {
            @Override
            public void onAddFavorite(String name) {
                // The toast reports the boolean result of addFavorite.
                boolean success = ItensDevice.getSelected().addFavorite(name);

                Toast.makeText(getActivity(), success ? R.string.toast_add_favorite_success
                        : R.string.toast_add_favorite_fail, Toast.LENGTH_LONG).show();
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    protected void showUnlockToast() {
        // Taps at 0 s and 1 s show one toast; a tap at 2.5 s, after the flag resets, shows
        // another.
        if (!lockToastShown) {
            lockToastShown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockToastShown = false;
                }
            }, 2000);
            Toast.makeText(currentActivity(), R.string.toast_unlock, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showPowerOffToast() {
        if (!powerOffToastShown) {
            powerOffToastShown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    powerOffToastShown = false;
                }
            }, 2000);
            Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs every refresh; refreshWarning animates over 100 ms, so the warning and label sizes
     * change gradually.
     */
    protected void refreshAll() {
        refreshPower();
        refreshBattery();
        refreshPlayback();
        refreshIntensity();
        refreshLock();
        refreshConnection();
        refreshRemainingTime();
        refreshProgramName();
        refreshWarning();
        refreshChannels();
    }

    protected void refreshPower() {
        final ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setPowerOn(device.isPoweredOn());
        }
    }

    protected void refreshBattery() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setBatteryLevel(device.getBattery());
        }
    }

    protected void refreshPlayback() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            // Playback follows isLockedOn, the flag the Bottom hotspot toggles.
            setPlaying(device.isLockedOn());
        }
    }

    protected void refreshIntensity() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            // Shows channel 1 intensity, the one the Left and Right hotspots change.
            setIntensity(device.getIntensity(1));
        }
    }

    protected void refreshLock() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setLocked(device.isMuted());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflateContent(inflater, container, R.layout.fragment_device);

        powerButton = (ImageView) root.findViewById(R.id.fragment_device_power);
        powerText = (TextView) root.findViewById(R.id.fragment_device_power_text);
        batteryIcon = (ImageView) root.findViewById(R.id.fragment_device_batt);
        controller = (TouchView) root.findViewById(R.id.fragment_device_controller);
        intensityText = (TextView) root.findViewById(R.id.fragment_device_intensity);
        lockButton = (ImageView) root.findViewById(R.id.fragment_device_lock);
        connectButton = (ImageView) root.findViewById(R.id.fragment_device_connect);
        favoriteButton = (ImageView) root.findViewById(R.id.fragment_device_favorite);
        remainingTitle = (TextView) root.findViewById(R.id.fragment_device_remaining_title);
        remainingTime = (TextView) root.findViewById(R.id.fragment_device_remaining_time);
        programName = (TextView) root.findViewById(R.id.fragment_device_program_name);
        warningText = (TextView) root.findViewById(R.id.fragment_device_warning);

        channel1Button = (Button) root.findViewById(R.id.fragment_device_1);
        channel2Button = (Button) root.findViewById(R.id.fragment_device_2);
        channel3Button = (Button) root.findViewById(R.id.fragment_device_3);
        channel4Button = (Button) root.findViewById(R.id.fragment_device_4);

        // The lock button goes through the first switch in clickListener; the controller uses
        // touchListener instead.
        powerButton.setOnClickListener(clickListener);
        lockButton.setOnClickListener(clickListener);
        connectButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        channel1Button.setOnClickListener(clickListener);
        channel2Button.setOnClickListener(clickListener);
        channel3Button.setOnClickListener(clickListener);
        channel4Button.setOnClickListener(clickListener);

        controller.setOnTouchClickListener(touchListener);
        // The fifth argument of each Hotspot pairs with the case of the same number in
        // touchListener.
        controller.setHotspots(new TouchView.Hotspot[] {
                new TouchView.Hotspot(342, 4, 658, 283, 0), //Top
                new TouchView.Hotspot(2, 417, 203, 601, 1), //Left
                new TouchView.Hotspot(797, 417, 996, 603, 2), //Right
                new TouchView.Hotspot(336, 716, 660, 998, 3) //Bottom
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The warning is first set instantly with duration 0, then refreshAll sets it again over
        // 100 ms through refreshWarning.
        showOpenCircuitWarning(0);
        refreshAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so broadcasts sent while stopped are missed; the
        // refreshAll in onResume brings the views up to date.
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(statusReceiver, buildIntentFilter());
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring the registration after super.onStart.
        LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(statusReceiver);
        super.onStop();
    }

    protected void refreshConnection() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setConnected(device.isConnected());
        }
    }

    protected void refreshRemainingTime() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setRemainingTime(device.getRemainingTime());
        }
    }

    protected void refreshProgramName() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            setProgramName(device.getModeName());
        }
    }

    protected void refreshWarning() {
        // A 100 ms duration, so warnings from broadcasts animate rather than jump.
        showOpenCircuitWarning(100);
    }

    protected void refreshChannels() {
        ItensDevice device = ItensDevice.getSelected();
        if (device != null) {
            // The selected device's own index decides which channel button is marked as selected.
            highlightChannel(device.getIndex());
        }
    }
}
