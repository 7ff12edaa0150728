/*
 * Condition page listing programs 11 to 23, plus 24 and 25 for some devices, as a single-choice
 * list whose commit button applies the choice to the selected device. onCreate fixes the range and
 * the initial choice from the device's mode. onCreateView builds the list in program order, so a
 * program's position is its number minus minValue, and list clicks convert the item id back to a
 * program number. Commit follows the same device checks and dialogs as the body-part page.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.adapter.SelectableAdapter;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.dialog.UnconnectedDialog;

public class ConditionFragment extends Page {
	
	protected ListView optionList;
	protected Button commitButton;
	
	/**
	 * Inclusive bounds of the selectable programs. onCreate may raise maxValue to 25, and both the
	 * list contents and the enable check depend on it.
	 */
	protected int minValue = 11;
	protected int maxValue = 23;

	/**
	 * Program number currently chosen, not a list position.
	 */
	protected int selected;

	protected Handler handler = new Handler();
	protected boolean powerOffPending = false;
	
	// Actions

	protected void updateCommitEnabled() {
		// Enabled only for a program inside minValue..maxValue, so a click that maps outside that
		// range disables commit.
		commitButton.setEnabled(selected >= minValue && selected <= maxValue);
	}
	
	// Commands
	
	protected OnClickListener commitListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fragment_condition_commit:
				ItensDevice selectedDevice = ItensDevice.getSelected();
				if (selectedDevice != null) {
					if (selectedDevice.isConnected()) {
						if (selectedDevice.isPoweredOn()) {
							// Same rules as the other program pages: applied only when the device
							// is connected, powered on and on a different mode. With no
							// device selected, nothing happens.
							if (selected != selectedDevice.getMode()) {
								selectedDevice.setMode(selected);
								// switchFragment empties the back stack, so the target page
								// becomes the root.
								switchFragment(forTab(1));
							}
							else {
								showSameModeDialog();
							}
						}
						else {
							showPowerOffToast();
						}
					}
					else {
						showUnconnectedDialog();
					}
				}
				break;
			}

		}
		
	};

	@Override
	protected void resetFields() {
		
		super.resetFields();
		
		title = currentActivity().getString(R.string.fragment_condition_title);
		subtitle = resolveSubtitle();
		
		circleShiftX = -0.8F;
		circleShiftY = -2F;
		circleScale = 3F;
		
		footerHidden = true;
		backVisible = true;
		sideMenu = true;
		topInsetDp = 70;
		
		tabIndex = 2;
		
	}

	protected void showUnconnectedDialog() {
		
		// Make dialog
		
		UnconnectedDialog dialog = new UnconnectedDialog();
		dialog.setListener(new UnconnectedDialog.UnconnectedListener() {
			
			@Override
			public void onButtonClicked(int buttonId) {
				if (buttonId == R.id.dialog_unconnected_ok) {
					pushFragment(new ManualModeFragment());
				}
			}
			
		});
		
		// Show
		dialog.show(getFragmentManager(), null);
		
		
	}

	protected void showSameModeDialog() {
		
		MessageDialog dialog = new MessageDialog();
		dialog.setTitle(getString(R.string.dialog_same_mode_title));
		dialog.setMessage(getString(R.string.dialog_same_mode_message));
		dialog.setButtonsVisible(false);
		dialog.setGravity(Gravity.BOTTOM);
		dialog.show(getFragmentManager(), null);
		
	}

	protected void showPowerOffToast() {
		
		// A power-off toast appears at most once per 2000 ms. The delayed runnable clears the
		// flag.
		if (!powerOffPending) {
			powerOffPending = true;
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					powerOffPending = false;
				}
				
			}, 2000);
			Toast.makeText(currentActivity(), R.string.toast_power_off, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ItensDevice d = ItensDevice.getSelected();
		// Programs 24 and 25 are offered only when this value exceeds 1
		if (d != null && d.getSerialNumber() > 1) maxValue = 25;
		// Falls back to minValue + 1, which is program 12, when no device is selected or its mode
		// lies outside the range, for example mode 5.
		selected = d != null && d.getMode() >= minValue && d.getMode() <= maxValue ? d.getMode() : minValue + 1;

	}		

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Content
		View content = inflateContent(inflater, container, R.layout.fragment_condition);
		
		// UI
		
		optionList = (ListView) content.findViewById(R.id.fragment_condition_list);
		commitButton = (Button) content.findViewById(R.id.fragment_condition_commit);
		
		// Init
		
		final SelectableAdapter adapter = new SelectableAdapter(currentActivity(),
				R.layout.item_common_purple, R.id.item_common_purple_text);
		
		// Order matters: position p holds program minValue + p, which the position arithmetic
		// below assumes.
		adapter.setItemIds(
				R.string.program_name_11, R.string.program_name_12,
				R.string.program_name_13, R.string.program_name_14,
				R.string.program_name_15, R.string.program_name_16,
				R.string.program_name_17, R.string.program_name_18,
				R.string.program_name_19, R.string.program_name_20,
				R.string.program_name_21, R.string.program_name_22,
				R.string.program_name_23
		);
		
		// Appended after 23, so positions 13 and 14 hold programs 24 and 25.
		if (maxValue >= 25) {
			adapter.addItemId(R.string.program_name_24);
			adapter.addItemId(R.string.program_name_25);
		}
		
		// Example: selected 15 gives position 4, and that item's id is marked as selected.
		adapter.setSelectedId((int) adapter.getItemId(selected - minValue));
		optionList.setAdapter(adapter);
		optionList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.setSelectedId((int) id);
				// The program number is derived from the item id by ItensDevice, not from the
				// clicked position.
				selected = ItensDevice.toProgramNumber((int) id);
				updateCommitEnabled();
			}
			
		});
		// Scrolls so the initially selected program is in view.
		optionList.setSelection(selected - minValue);
		
		commitButton.setOnClickListener(commitListener);
		
		// Sets the button state for the initial selection before any click.
		updateCommitEnabled();		

		return content;
		
	}

}
