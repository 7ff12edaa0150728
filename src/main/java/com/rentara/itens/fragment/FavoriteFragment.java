/*
 * Lists the favorites stored on the selected device, lets the user pick one or delete one with a
 * long press, and loads the picked one onto the device. The selectedFavorite field links the list
 * to the commit button: a tap or reloadFavorites sets it, and updateEmptyState enables the button
 * only when it is non-empty. On commit the device is checked first. If it is not connected, a
 * dialog offers the devices page; if it is powered off, a rate-limited toast is shown; otherwise
 * the favorite is loaded and the page switches to tab 1.
 */
package com.rentara.itens.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.adapter.ReversedListAdapter;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.util.DialogHelper;
import com.etsmart.util.StringUtils;

public class FavoriteFragment extends Page {
    protected TextView emptyText;
    protected ListView favoriteList;
    protected Button commitButton;

    protected ReversedListAdapter favoriteAdapter;

    protected DialogHelper dialogs;

    /**
     * Name of the favorite that commit will load; null when the list is empty.
     */
    protected String selectedFavorite;

    protected Handler handler = new Handler();

    /**
     * True for 2000 ms after a power-off toast, which blocks repeat toasts.
     */
    protected boolean toastShown = false;

    @Override
    protected void resetFields() {
        super.resetFields();

        title = currentActivity().getString(R.string.fragment_favorite_title);
        subtitle = resolveSubtitle();
        circleShiftX = -0.8f;
        circleShiftY = 2.0f;
        circleScale = 6.0f;
        footerHidden = true;
        backVisible = true;
        sideMenu = true;
        topInsetDp = 70;
        tabIndex = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflateContent(inflater, container, R.layout.fragment_favorite);
        dialogs = DialogHelper.create(currentActivity());

        emptyText = (TextView) contentView.findViewById(R.id.fragment_favorite_empty);
        favoriteList = (ListView) contentView.findViewById(R.id.fragment_favorite_list);
        commitButton = (Button) contentView.findViewById(R.id.fragment_favorite_commit);

        favoriteAdapter = new ReversedListAdapter(currentActivity(), R.layout.item_common_purple, R.id.item_common_purple_text);
        // The list is filled before the adapter is attached, so the first layout already shows the
        // favorites with the first one preselected.
        reloadFavorites(favoriteAdapter);
        favoriteList.setAdapter(favoriteAdapter);

        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap moves the highlight and the commit target together, then refreshes the
                // button state.
                favoriteAdapter.setSelectedPosition(position);
                selectedFavorite = favoriteAdapter.getItemAt(position);
                updateEmptyState();
            }
        });
        favoriteList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final String name = favoriteAdapter.getItemAt(position);
                favoriteAdapter.setSelectedPosition(position);
                // After a deletion the list reloads, and the selection returns to the first
                // remaining favorite, not the one picked before.
                dialogs.showItemsDialog(new String[]{String.format("%s \"%s\"", getString(R.string.delete), name)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ItensDevice.getSelected().removeFavorite(name);
                        reloadFavorites(favoriteAdapter);
                        updateEmptyState();
                    }
                });

                // Always consumes the long press, so it never also counts as a tap.
                return true;
            }
        });

        commitButton.setOnClickListener(commitListener);

        updateEmptyState();

        return contentView;
    }

    /**
     * Only the commit button id is handled. With no selected device, the click does nothing.
     */
    protected View.OnClickListener commitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment_favorite_commit:
                    ItensDevice device = ItensDevice.getSelected();
                    if (device == null) break;
                    if(!device.isConnected()){
                        showUnconnectedDialog();
                    }
                    else if (device.isPoweredOn()) {
                        // Loads the current selectedFavorite onto the device and then moves to the
                        // page for tab 1.
                        device.loadFavorite(selectedFavorite);
                        switchFragment(forTab(1));
                    }
                    else {
                        showPowerOffToast();
                    }
                    break;
            }
        }
    };

    /**
     * Clears the favoriteAdapter field but fills the parameter, and every caller passes that same
     * adapter. The first favorite is preselected. With none, selectedFavorite becomes null, which
     * disables commit.
     */
    protected void reloadFavorites(ReversedListAdapter adapter) {
        favoriteAdapter.clear();

        String firstFavorite = null;

        String names[] = ItensDevice.getSelected().getFavoriteNames();

        // A null or empty name array leaves the adapter empty, which sets selectedFavorite to
        // null.
        if (names != null && names.length > 0) {
            adapter.addAll(ItensDevice.getSelected().getFavoriteNames());
            adapter.setSelectedPosition(0);

            firstFavorite = adapter.getItemAt(0);
        }

        selectedFavorite = firstFavorite;
    }

    protected void updateEmptyState() {
        // The empty-state text shows only when the list has no rows.
        emptyText.setVisibility(favoriteAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        commitButton.setEnabled(!StringUtils.isEmpty(selectedFavorite));
    }

    protected void showUnconnectedDialog() {
        UnconnectedDialog dialog = new UnconnectedDialog();
        dialog.setListener(new UnconnectedDialog.UnconnectedListener() {
            @Override
            public void onButtonClicked(int resId) {
                // Only the OK button opens the devices page; any other button just closes the
                // dialog.
                if (resId == R.id.dialog_unconnected_ok) {
                    pushFragment(new DevicesFragment());
                }
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Rate-limits the power-off toast: with presses at 0, 500 and 2100 ms, toasts appear at 0 and
     * 2100 ms, because the flag clears 2000 ms after each shown toast.
     */
    protected void showPowerOffToast() {
        if (!toastShown) {
            toastShown = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastShown = false;
                }
            }, 2000);
            Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
        }
    }
}
