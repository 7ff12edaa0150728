/*
 * Supplies the favourite-name title to NameDialog and forwards the confirmed name to the listener
 * set through setListener; with no listener, OK only dismisses.
 */
package com.rentara.itens.dialog;

import com.rentara.itens.R;

/**
 * Asks the name to save the current parameters under.
 */
public class AddFavoriteDialog extends NameDialog {

    public interface AddFavoriteListener {
        void onAddFavorite(String name);
    }

    protected AddFavoriteListener listener;

    public void setListener(AddFavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getTitleRes() {
        return R.string.dialog_add_favorite_title;
    }

    @Override
    protected void onName(String name) {
        // A null listener is allowed, and the name is then dropped.
        if (listener != null) {
            listener.onAddFavorite(name);
        }
    }
}
