/*
 * Base for prompts that ask for one name: subclasses supply the title resource and receive the
 * text, while this class builds the view and wires OK and Cancel. OK dismisses and then passes on
 * the field's current text without checking it. Cancel only dismisses and calls nothing.
 */
package com.rentara.itens.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentara.itens.R;

/**
 * A title, a name field, OK and Cancel; shared by AddFavoriteDialog and RenameDialog. OK hands on
 * the name as typed, empty included.
 */
abstract class NameDialog extends DialogFragment {

    /**
     * String resource id shown as the title; it is read once, when the view is created.
     */
    protected abstract int getTitleRes();

    /**
     * Called only from OK, with the raw field text, which may be empty or only whitespace.
     */
    protected abstract void onName(String name);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_name, container, false);
        ((TextView) root.findViewById(R.id.dialog_name_title)).setText(getTitleRes());
        final EditText nameText = (EditText) root.findViewById(R.id.dialog_name_text);
        root.findViewById(R.id.dialog_name_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onName(nameText.getText().toString());
            }
        });
        root.findViewById(R.id.dialog_name_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
