/*
 * Body-diagram page for choosing a program level from 0 to 10, either by tapping a hotspot on the
 * diagram or by stepping with the previous and next arrows, which wrap around. onCreate takes the
 * starting level from the selected device's mode, and each change redraws the diagram image level
 * and the program name. The commit button checks the selected device's state. It then either
 * applies the level and switches to the page that forTab(1) returns, or explains why it could not,
 * through an unconnected dialog, a same-mode dialog or a throttled power-off toast.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.dialog.UnconnectedDialog;
import com.etsmart.widget.TouchView;
import com.etsmart.widget.TouchView.Hotspot;
import com.etsmart.widget.TouchView.OnTouchClickListener;

public class BodyPartFragment extends Page {

	/**
	 * Current choice, kept within 0..10 by the arrows, the hotspot listener and the check in
	 * onCreate.
	 */
	protected int level;

	// UI

	protected TouchView diagram;
	protected TextView modeName;
	protected ImageView prevButton;
	protected ImageView nextButton;
	protected Button commitButton;


	protected Handler handler = new Handler();
	/**
	 * True while a power-off toast was shown less than 2000 ms ago, which blocks repeat toasts.
	 */
	protected boolean powerOffPending = false;

	// Commands

	protected OnClickListener buttonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.fragment_body_part_prev:
					level = level - 1;
			// Wraps downward: from 0 the previous arrow goes to 10.
			if (level< 0) level= 10;
			updateLevelView();
			break;
				case R.id.fragment_body_part_next:
					level = level + 1;
			// Wraps upward: from 10 the next arrow goes back to 0.
			if (level> 10) level= 0;
			updateLevelView();
			break;
				case R.id.fragment_body_part_commit:
					// The level is applied only when a device is selected, connected and
					// powered on, and the level differs from its current mode. If no device
					// is selected, the click does nothing.
					ItensDevice selectedDevice = ItensDevice.getSelected();
			if (selectedDevice != null) {
				if (selectedDevice.isConnected()) {
					if (selectedDevice.isPoweredOn()) {
						if (level != selectedDevice.getMode()) {
							selectedDevice.setMode(level);
							// switchFragment clears the back stack, so the target page becomes the
							// root.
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

	protected OnTouchClickListener touchListener = new OnTouchClickListener() {

		@Override
		public void onClick(int index) {
			// Indexes outside 0..10 are ignored, so level never leaves the range the diagram and
			// arrows use.
			if (index >= 0 && index <= 10) {
				level = index;
				updateLevelView();
			}
		}

	};

	protected void updateLevelView() {

		// The diagram image level follows the program number, and the shown name comes from
		// ItensDevice.programName for the same number.
		diagram.setImageLevel(level);
		modeName.setText(ItensDevice.programName(currentActivity(), level));

	}

	@Override
	protected void resetFields() {

		super.resetFields();

		title = currentActivity().getString(R.string.fragment_body_part_title);
		subtitle = resolveSubtitle();

		circleShiftX = 0.3F;
		circleShiftY = -1.5F;
		circleScale = 5F;

		footerHidden = true;
		backVisible = true;
		topInsetDp = 50;

		tabIndex = 2;

	}

	protected void showUnconnectedDialog() {

		// Make dialog

		UnconnectedDialog dialog = new UnconnectedDialog();
		dialog.setListener(new UnconnectedDialog.UnconnectedListener() {

			@Override
			public void onButtonClicked(int buttonId) {
				if (buttonId == R.id.dialog_unconnected_ok) {
					// OK pushes the manual mode page onto the back stack, so Back returns here.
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

		// Example: three commit taps within two seconds while the device is off show one toast.
		// The flag clears 2000 ms after the first tap.
		if (!powerOffPending) {
			powerOffPending = true;
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					powerOffPending = false;
				}

			}, 2000);
			Toast.makeText(currentActivity(), R.string.toast_power_off,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		level = 0;

		ItensDevice d = ItensDevice.getSelected();
		if (d != null) {
			// A mode above 10 is outside this page's range, so level stays 0 in that case.
			if (d.getMode() <= 10) level = d.getMode();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Content
		View content = inflateContent(inflater, container,
				R.layout.fragment_body_part);

		// UI

		diagram = (TouchView) content
				.findViewById(R.id.fragment_body_part_diagram);
		modeName = (TextView) content
				.findViewById(R.id.fragment_body_part_mode_name);
		prevButton = (ImageView) content
				.findViewById(R.id.fragment_body_part_prev);
		nextButton = (ImageView) content
				.findViewById(R.id.fragment_body_part_next);
		commitButton = (Button) content
				.findViewById(R.id.fragment_body_part_commit);

		// Init

		prevButton.setOnClickListener(buttonListener);
		nextButton.setOnClickListener(buttonListener);
		commitButton.setOnClickListener(buttonListener);

		diagram.setOnTouchClickListener(touchListener);
		// Touch areas on the diagram and the program level each selects
		diagram.setHotspots(new Hotspot[] {
				new Hotspot(774, 425, 988, 510, 0),
				new Hotspot(103, 306, 313, 389, 1),
				new Hotspot(601, 132, 799, 207, 2),
				new Hotspot(510, 564, 720, 647, 3),
				new Hotspot(395, 212, 601, 287, 4),
				new Hotspot(399, 318, 605, 390, 5),
				new Hotspot(399, 391, 605, 463, 6),
				new Hotspot(510, 485, 720, 558, 7),
				new Hotspot(280, 660, 461, 733, 8),
				new Hotspot(309, 832, 498, 912, 9),
				new Hotspot(510, 870, 695, 947, 10),
				new Hotspot(12, 446, 205, 524, 10)
		});

		// Runs after the views are bound, so the first render shows the level read in onCreate.
		updateLevelView();

		return content;

	}

}
