/*
 * Shows a fixed layout whose OK and Cancel share this class as click listener. Either click
 * dismisses the dialog and passes the clicked view's id to the listener, if one is set; the dialog
 * keeps no other state.
 */
package com.rentara.itens.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentara.itens.R;

/**
 * Tells that no device is connected. OK and Cancel dismiss it and report their ids.
 */
public class UnconnectedDialog extends DialogFragment implements View.OnClickListener {

    public interface UnconnectedListener {
        void onButtonClicked(int id);
    }

    protected UnconnectedListener listener;

    public void setListener(UnconnectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_unconnected, container, false);
        root.findViewById(R.id.dialog_unconnected_ok).setOnClickListener(this);
        root.findViewById(R.id.dialog_unconnected_cancel).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (listener != null) {
            // The raw view id is reported, so listeners compare it against dialog_unconnected_ok
            // and dialog_unconnected_cancel.
            listener.onButtonClicked(view.getId());
        }
    }
}
