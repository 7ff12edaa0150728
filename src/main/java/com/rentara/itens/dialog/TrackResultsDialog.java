/*
 * Collects a level from 1 to 10 on a NumberPicker and reports it, or reports a cancel. OK
 * dismisses and calls onLevelSelected. Cancel goes through the dialog's own cancel, so the button,
 * Back and an outside tap all arrive at onCancel, the only place onCancelled is fired.
 */
package com.rentara.itens.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.rentara.itens.R;

/**
 * Asks the pain level on the chart's scale, 1 (no pain) to 10 (severe). OK reports the level;
 * Cancel, Back or a tap outside report a cancel.
 */
public class TrackResultsDialog extends DialogFragment {

    public interface TrackResultsListener {
        void onLevelSelected(int level);

        void onCancelled();
    }

    protected TrackResultsListener listener;

    public void setListener(TrackResultsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_track_results, container, false);
        final NumberPicker picker = (NumberPicker) root.findViewById(R.id.dialog_track_results_level);
        picker.setMinValue(1);
        picker.setMaxValue(10);
        // Starts in the middle of the range, so pressing OK without touching the picker reports 5.
        picker.setValue(5);
        root.findViewById(R.id.dialog_track_results_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not lead to onCancel, so OK never also reports a cancel.
                dismiss();
                if (listener != null) {
                    listener.onLevelSelected(picker.getValue());
                }
            }
        });
        root.findViewById(R.id.dialog_track_results_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling rather than dismissing sends this button down the same path as Back
                // and an outside tap.
                getDialog().cancel();
            }
        });
        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
