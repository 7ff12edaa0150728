/*
 * Shows and edits whether the selected device tracks results, using a switch plus enable and
 * disable labels whose selected state mirrors the device. A user toggle is written to the device
 * only when the device has a store; otherwise the switch is flipped back and the unconnected
 * dialog is offered. Changes made from code go through setSwitchChecked, which tags the switch so
 * the listener skips that change instead of writing it back to the device.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.UnconnectedDialog;

public class TrackResultsFragment extends Page {
    protected TextView disableLabel;
    protected TextView enableLabel;
    protected Switch switchView;

    protected CompoundButton.OnCheckedChangeListener checkedListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId()==R.id.fragment_track_results_switch){
                // A null tag means the user made the change. A non-null tag marks a change from
                // setSwitchChecked, and clearing it here consumes the mark.
                if (switchView.getTag()==null){
                    ItensDevice device=ItensDevice.getSelected();
                    if (device.hasStore()){
                        device.setTrackResults(isChecked);
                        refreshSelection();
                    }else {
                        switchView.setChecked(!isChecked);
                        showUnconnectedDialog();
                    }
                }else{
                    switchView.setTag(null);
                }
            }
        }
    };

    protected void setSwitchChecked(boolean checked){
        // The tag is set only when the state actually changes, because setChecked with the same
        // value fires no listener, and a leftover tag would swallow the user's next toggle.
        if (checked!=switchView.isChecked()){
            switchView.setTag(switchView);
            switchView.setChecked(checked);
        }
    }

    @Override
    protected void resetFields() {
        super.resetFields();
        title = currentActivity().getString(R.string.fragment_track_results_title);
        subtitle = resolveSubtitle();
        circleShiftX = -0.2f;
        circleShiftY = -0.2f;
        circleScale = 6;
        backVisible = true;
        footerHidden=true;
        topInsetDp=70;
        tabIndex = 4;
    }

    protected void refreshSelection(){
        // Reads the device's current flag rather than the switch, so the labels and the switch
        // follow what the device reports after a write.
        boolean enabled=ItensDevice.getSelected().isTrackingEnabled();

        enableLabel.setSelected(enabled);
        disableLabel.setSelected(!enabled);
        setSwitchChecked(enabled);
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View content = inflateContent(inflater, container, R.layout.fragment_track_results);
        disableLabel=(TextView)content.findViewById(R.id.fragment_track_results_disable);
        enableLabel=(TextView)content.findViewById(R.id.fragment_track_results_enable);
        switchView=(Switch)content.findViewById(R.id.fragment_track_results_switch);
        switchView.setOnCheckedChangeListener(checkedListener);
        // Syncs the switch from the device once at creation, through setSwitchChecked so the
        // initial state is not written back.
        refreshSelection();
        return content;
    }
}
