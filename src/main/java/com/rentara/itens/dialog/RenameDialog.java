/*
 * Supplies the rename title to NameDialog and forwards the typed name, which may be empty, to the
 * listener if one is set.
 */
package com.rentara.itens.dialog;

import com.rentara.itens.R;

/**
 * Asks the device's new name.
 */
public class RenameDialog extends NameDialog {

    public interface RenameListener {
        void onRename(String newName);
    }

    protected RenameListener listener;

    public void setListener(RenameListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getTitleRes() {
        return R.string.dialog_rename_title;
    }

    @Override
    protected void onName(String name) {
        // Without a listener the name is discarded.
        if (listener != null) {
            listener.onRename(name);
        }
    }
}
