/*
 * Settings tab page. A list of four string-labelled rows opens rename, usage time, track results
 * and chart results, and a footer shows the app's version name and code from the package manager.
 * Renaming is the only row gated on the device, which must be connected and powered on; the other
 * rows push a new page without checks. After a rename the page runs tryInit, which re-runs
 * resetFields and tells the host the page opened again, so the subtitle is read again from the
 * device.
 */
package com.rentara.itens.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.adapter.SelectableAdapter;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.RenameDialog;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.util.DialogHelper;

public class SettingFragment extends Page {
    protected ListView listView;
    protected TextView versionText;
    protected DialogHelper helper;
    protected Handler handler=new Handler();
    /**
     * Throttles the power-off toast: the flag stays true for 2000 ms after a toast, and requests
     * in that window are dropped.
     */
    protected boolean toastShowing=false;

    @Override
    protected void resetFields() {
        super.resetFields();
        title = currentActivity().getString(R.string.fragment_setting_title);
        subtitle = resolveSubtitle();
        circleShiftX = 0.5f;
        circleShiftY = 0;
        circleScale = 10;
        sideMenu = true;
        backVisible = true;
        topInsetDp = 70;
        tabIndex = 4;
    }

    /**
     * Only the dialog's OK button pushes a new DevicesFragment onto the stack.
     */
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

    protected void showNameDialog() {
        RenameDialog dialog = new RenameDialog();
        dialog.setListener(new RenameDialog.RenameListener() {
            @Override
            public void onRename(String newName) {
                // The progress message is shown before the save call, and tryInit afterwards
                // refreshes the header fields from the device's new state.
                showMessageRes(R.string.progressing, 2000);
                ItensDevice.getSelected().setNameAndSave(newName);
                tryInit();
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    protected void showPowerOffToast() {
        if (!toastShowing) {
            toastShowing=true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toastShowing = false;
                }
            }, 2000);

            Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View content = inflateContent(inflater, container, R.layout.fragment_setting);
        helper = DialogHelper.create(currentActivity());
        SelectableAdapter adapter = new SelectableAdapter(currentActivity(), R.layout.item_common_purple, R.id.item_common_purple_text);
        adapter.setTextColor(getResources().getColorStateList(R.color.n_black_ps_white));
        // Row ids come from these string resources, and the click handler switches on the same
        // ids, so the rows and the cases must stay in step.
        adapter.setItemIds(R.string.fragment_setting_item_1, R.string.fragment_setting_item_2, R.string.fragment_setting_item_3,
                           R.string.fragment_setting_item_4);
        listView = (ListView) content.findViewById(R.id.fragment_setting_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Page page = null;
                ItensDevice device = ItensDevice.getSelected();

                // The row id is cast to int and compared with string resource ids, so a row
                // matches only when the adapter reports that row's resource id as its id.
                switch ((int) id) {
                    case R.string.fragment_setting_item_1:
                        // The host is told about selection 200 before the device checks, so this
                        // happens even when the rename dialog is not shown.
                        notifyHostSelected(200);
                        if (device.isConnected()) {
                            if (device.isPoweredOn()) {
                                showNameDialog();
                            }
                            else {
                                showPowerOffToast();
                            }
                        }
                        else {
                            showUnconnectedDialog();
                        }
                        break;
                    case R.string.fragment_setting_item_2:
                        page = new UsageTimeFragment();
                        break;
                    case R.string.fragment_setting_item_3:
                        page = new TrackResultsFragment();
                        break;
                    case R.string.fragment_setting_item_4:
                        page = new ChartResultsFragment();
                        break;
                    case R.string.fragment_setting_item_log:
                        notifyHostClose();
                        break;
                }

                // Only the three page rows set page; the rename row handles itself and leaves page
                // null.
                if (null != page) {
                    pushFragment(page);
                }
            }
        });

        versionText = (TextView) content.findViewById(R.id.fragment_setting_version);
        try{
            ItensDevice.getSelected();
            // Reads this app's own package info, and flag 0 asks for no extra data.
            PackageInfo info = currentActivity().getPackageManager().getPackageInfo(currentActivity().getPackageName(), 0);
            String text=""+getString(R.string.fragment_setting_app_version,info.versionName,info.versionCode);

            versionText.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line is left empty.
            versionText.setText("");
            e.printStackTrace();
        }

        return content;
    }
}
