/*
 * Shows the selected device's remaining session count and total usage time. Taps on two hotspots
 * of a touch image become a lock toggle and a confirmed total-time reset. Views are bound in
 * onCreateView, and a local broadcast receiver, registered between onStart and onStop, refreshes
 * the two counters when the device announces a change. onResume repaints everything from the
 * device, so values that changed while the fragment was stopped are not lost. Every reading and
 * action goes through ItensDevice.getSelected(), so the screen follows whichever device is
 * selected at that moment.
 */
package com.rentara.itens.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.util.DialogHelper;
import com.etsmart.widget.TouchView;

public class UsageTimeFragment extends Page {

    protected TextView sessionView;
    protected TextView sessionUnitView;
    protected TextView totalTimeView;
    protected TouchView controllerView;

    protected DialogHelper dialogManager;

    /**
     * Only used to clear powerOffToastShown after a delay; a Handler built with no arguments posts
     * to the looper of the thread that created the fragment.
     */
    protected Handler handler = new Handler();
    /**
     * Guard flag for showPowerOffToast; it is true while the two-second quiet period runs.
     */
    protected boolean powerOffToastShown = false;

    /**
     * Acts only when the selected device is connected, otherwise it offers the devices page. While
     * connected but not powered on, every tap only shows the power-off toast.
     */
    protected TouchView.OnTouchClickListener controllerClickListener = new TouchView.OnTouchClickListener() {
        @Override
        public void onClick(int id) {
            ItensDevice itensDevice = ItensDevice.getSelected();
            if (itensDevice.isConnected()) {
                if (itensDevice.isPoweredOn()) {
                    switch (id) {
                        case 0:
                            // The lock is set to the inverse of the current locked-on state,
                            // and the icon is then refreshed from that new state.
                            boolean isLockedOn = ItensDevice.getSelected().isLockedOn();
                            ItensDevice.getSelected().setLocked(!isLockedOn);
                            UsageTimeFragment.this.updatePlayPauseIcon();
                            break;
                        case 1:
                            // The reset happens inside the dialog's click listener. The total-time
                            // view is then reread from the device rather than set to zero
                            // directly.
                            UsageTimeFragment.this.dialogManager.showMessage(R.string.dialog_reset_usage_time_title, R.string.dialog_reset_usage_time_message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ItensDevice.getSelected().resetTotalTime();
                                    UsageTimeFragment.this.updateTotalTime();
                                }
                            }, true);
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
     * Actions other than the two below are ignored. Each update reads fresh values from the
     * selected device, not from the intent.
     */
    protected BroadcastReceiver usageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ItensDevice.BROADCAST_REMAINING_TIME))
                updateSessionCount();
            else if (action.equals(ItensDevice.BROADCAST_TOTAL_TIME))
                updateTotalTime();
        }
    };

    /**
     * Builds a new filter on each call, holding exactly the two actions that usageReceiver
     * handles; onStart uses it for registration.
     */
    protected static IntentFilter buildFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ItensDevice.BROADCAST_REMAINING_TIME);
        intentFilter.addAction(ItensDevice.BROADCAST_TOTAL_TIME);
        return intentFilter;
    }

    @Override
    protected void resetFields() {
        super.resetFields();

        // These assignments replace whatever super.resetFields() set, so the call to super has to
        // come first.
        title = currentActivity().getString(R.string.fragment_usage_time_title);
        subtitle = resolveSubtitle();

        circleShiftX = -0.2f;
        circleShiftY = -0.2f;

        circleScale = 6f;
        backVisible = true;
        footerHidden = true;

        topInsetDp = 70;

        tabIndex = 4;
    }

    /**
     * Repaints the icon and both counters from the selected device; onResume calls it.
     */
    protected void refreshAll() {
        updatePlayPauseIcon();
        updateSessionCount();
        updateTotalTime();
    }

    /**
     * A locked-on device shows the play icon, and an unlocked one shows the pause icon.
     */
    protected void updatePlayPauseIcon() {
        if (ItensDevice.getSelected().isLockedOn())
            controllerView.setImageResource(R.mipmap.ic_usage_time_controller_play);
        else
            controllerView.setImageResource(R.mipmap.ic_usage_time_controller_pause);
    }

    protected void updateSessionCount() {
        int sessionCount = ItensDevice.getSelected().getRemainingTime();
        // 255 stands for a continuous session
        if (sessionCount == 255) {
            sessionView.setText(R.string.continuous);
            sessionUnitView.setVisibility(View.INVISIBLE);
        } else {
            // Concatenating with "" passes a String, because setText(int) would treat the number
            // as a string resource id. Example: a count of 30 shows "30" with the unit label
            // visible.
            sessionView.setText(sessionCount + "");
            sessionUnitView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateTotalTime() {
        // The "" prefix is there for the same reason as in updateSessionCount: a bare int passed
        // to setText is taken as a resource id.
        totalTimeView.setText("" + ItensDevice.getSelected().getTotalTime());
    }

    protected void showUnconnectedDialog() {
        UnconnectedDialog unconnectedDialog = new UnconnectedDialog();
        unconnectedDialog.setListener(new UnconnectedDialog.UnconnectedListener() {
            @Override
            public void onButtonClicked(int id) {
                //If clicked OK button, then open the devices page
                if (id == R.id.dialog_unconnected_ok)
                    UsageTimeFragment.this.pushFragment(new DevicesFragment());
            }
        });
        // Shown with no fragment tag; a new dialog instance is built on every tap made while
        // unconnected.
        unconnectedDialog.show(getFragmentManager(), null);
    }

    protected void showPowerOffToast() {
        // Suppresses repeated toasts for two seconds
        if (powerOffToastShown)
            return;
        // The flag is set and its reset is scheduled before the toast appears, so any tap within
        // the next two seconds returns early.
        powerOffToastShown = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                powerOffToastShown = false;
            }
        }, 2000);
        Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
    }

//region Life circle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateContent(inflater, container, R.layout.fragment_usage_time);

        // Created each time the view is created; the reset confirmation in the click listener
        // depends on it.
        dialogManager = DialogHelper.create(currentActivity());

        sessionView = (TextView) root.findViewById(R.id.fragment_usage_time_session);
        sessionUnitView = (TextView) root.findViewById(R.id.fragment_usage_time_session_unit);
        totalTimeView = (TextView) root.findViewById(R.id.fragment_usage_time_total);

        controllerView = (TouchView) root.findViewById(R.id.fragment_usage_time_controller);
        controllerView.setOnTouchClickListener(controllerClickListener);
        // The last argument of each hotspot equals a case of the click listener's switch, so
        // changing one requires changing the other.
        controllerView.setHotspots(new TouchView.Hotspot[]{
                new TouchView.Hotspot(314, 369, 686, 547, 0),
                new TouchView.Hotspot(311, 822, 686, 997, 1)
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are not received while the fragment is stopped, so a full refresh here
        // catches up on any changes that were missed.
        refreshAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Balanced by onStop, so counter updates arrive only while the fragment is started.
        LocalBroadcastManager.getInstance(currentActivity()).registerReceiver(usageReceiver, buildFilter());
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop(), mirroring registration after super.onStart().
        LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(usageReceiver);
        super.onStop();
    }

//endregion
}
