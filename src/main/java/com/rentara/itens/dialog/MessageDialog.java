/*
 * Shows a title and message and turns a click on either button, or on the whole view when the
 * buttons are hidden, into a dismiss followed by a callback. The setters only store fields and
 * onCreateView reads them, so they must be called before the view is created. onStart applies the
 * stored gravity to the dialog window. One onClick serves every clickable view.
 */
package com.rentara.itens.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentara.itens.R;

/**
 * Title, message and OK / Cancel buttons. Each button dismisses the dialog and reports its id.
 * With the buttons hidden, a tap anywhere on the dialog dismisses it and reports OK.
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener {

    public interface MessageListener {
        void onButtonClicked(int id);
    }

    protected String title;
    protected String message;
    protected boolean buttonsVisible = true;
    /**
     * Applied in onStart, when the dialog window exists; any Gravity value is passed through as
     * given.
     */
    protected int gravity = Gravity.CENTER;
    protected MessageListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setButtonsVisible(boolean visible) {
        buttonsVisible = visible;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_message, container, false);
        ((TextView) root.findViewById(R.id.dialog_message_title)).setText(title);
        ((TextView) root.findViewById(R.id.dialog_message_text)).setText(message);
        root.findViewById(R.id.dialog_message_buttons).setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.dialog_message_ok).setOnClickListener(this);
        root.findViewById(R.id.dialog_message_cancel).setOnClickListener(this);
        // Without buttons the root itself takes clicks, so tapping anywhere on the dialog content
        // ends it.
        if (!buttonsVisible) {
            root.setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setGravity(gravity);
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, then reports; the listener is optional.
        dismiss();
        if (listener != null) {
            // Any view other than Cancel is reported as OK, including the root when the buttons
            // are hidden, so listeners only ever see these two ids.
            listener.onButtonClicked(view.getId() == R.id.dialog_message_cancel ? R.id.dialog_message_cancel : R.id.dialog_message_ok);
        }
    }
}
