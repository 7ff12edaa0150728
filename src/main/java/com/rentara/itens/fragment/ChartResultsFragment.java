/*
 * Shows one stored treatment result of the selected device at a time: its number, date, start and
 * finish times, a pain-over-time chart and a relief percentage. onCreateView reads the device's
 * result names, starts at the last one and renders it. The previous and next arrows move index one
 * step without wrapping and load each result from the device by name. A null result, including
 * when no names exist, shows placeholder text and an empty chart.
 */
package com.rentara.itens.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.device.ItensDevice.PainRecord;
import com.rentara.itens.store.iTensTreatResult;
import com.rentara.itens.widget.PainScaleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ChartResultsFragment extends Page {

	protected TextView resultName;
	protected ImageView prevButton;
	protected ImageView nextButton;
	protected TextView dateText;
	protected TextView startTimeText;
	protected TextView finishTimeText;
	protected PainScaleView scaleView;
	protected ImageView reliefImage;
	protected TextView reliefText;

	/**
	 * Position in treatmentIds of the shown result, displayed as index + 1.
	 */
	protected int index;
	protected String[] treatmentIds;

	// Commands

	protected OnClickListener navListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.fragment_chart_result_prev:
					showPrevious();
					break;
				case R.id.fragment_chart_result_next:
					showNext();
					break;
			}
		}

	};

	protected void showResult(iTensTreatResult result) {

		ArrayList<Point> points = new ArrayList<Point>();

		if (result != null) {

			String name = currentActivity().getString(
					R.string.fragment_chart_results_treatment);
			// Index 0 reads as treatment 1.
			name = String.format("%s %d", name, index + 1);
			resultName.setText(name);

			// A missing time falls back to dashes in the same shape as a formatted value.
			dateText.setText(result.startTime != null ? new SimpleDateFormat(
					getString(R.string.fragment_chart_results_date_format),
					Locale.getDefault()).format(result.startTime).toUpperCase()
					: "-- --, ----");
			startTimeText
					.setText(result.startTime != null ? new SimpleDateFormat(
							"HH:mm").format(result.startTime)
							: "--:--");
			finishTimeText
					.setText(result.finishTime != null ? new SimpleDateFormat(
							"HH:mm").format(result.finishTime)
							: "--:--");

			PainRecord[] records = result.painRecords;
			// With fewer than two records no change can be measured, so relief shows 0% and the
			// chart receives no points.
			if (records != null && records.length >= 2) {

				// Relief in percent from the first to the last pain record
				int firstLevel = records[0].level - 1;
				int lastLevel = records[records.length - 1].level - 1;
				if (firstLevel > lastLevel) {
					// Relief is the drop as a share of the first level, rounded by adding 0.5
					// before truncation. Example: levels 6 then 2 become 5 and 1, (5 - 1) * 100 /
					// 5 = 80, plus 0.5 is 80.5, shown as 80%.
					int p = (int) ((firstLevel - lastLevel) * 100F / firstLevel + 0.5F);
					reliefImage.setImageLevel(p);
					reliefText.setText(p + "%");
				}
				else {
					// An equal or higher final level counts as no relief.
					reliefImage.setImageLevel(0);
					reliefText.setText("0%");
				}

				// Chart x values are milliseconds since the first record, cast to int, and y
				// values are the unshifted level.
				long t0 = records[0].time.getTime();
				for (PainRecord r : records) {
					Point p = new Point();
					p.set((int) (r.time.getTime() - t0), r.level);
					points.add(p);
				}

			}
			else {
				reliefImage.setImageLevel(0);
				reliefText.setText("0%");
			}

		}
		else {

			resultName.setText(R.string.fragment_chart_results_nothing);

			dateText.setText("-- --, ----");
			startTimeText.setText("--:--");
			finishTimeText.setText("--:--");
			reliefImage.setImageLevel(0);
			reliefText.setText("0%");

		}

		// Runs on every path, so the chart is replaced even when there is nothing to show.
		scaleView.setData(points);

	}

	protected void showPrevious() {

		iTensTreatResult result = null;

		if (treatmentIds != null && treatmentIds.length >= 1) {
			// Stops at the first entry instead of wrapping. The next line pulls an index past the
			// end back to the last entry.
			if (index > 0) index = index - 1;
			if (index >= treatmentIds.length) index = treatmentIds.length - 1;
			ItensDevice selectedDevice = ItensDevice.getSelected();
			result = selectedDevice.getTreatResult(treatmentIds[index]);
		}

		showResult(result);

	}

	@Override
	protected void resetFields() {

		super.resetFields();

		title = currentActivity().getString(
				R.string.fragment_chart_results_title);
		subtitle = resolveSubtitle();

		circleShiftX = -0.2F;
		circleShiftY = -0.2F;
		circleScale = 6F;

		backVisible = true;
		footerHidden = true;
		topInsetDp = 70;
		tabIndex = -1;

	}

	protected void showNext() {

		iTensTreatResult result = null;

		if (treatmentIds != null && treatmentIds.length >= 1) {
			// Stops at the last entry. The next line lifts a negative index to 0.
			if (index < treatmentIds.length - 1) index = index + 1;
			if (index < 0) index = 0;
			ItensDevice selectedDevice = ItensDevice.getSelected();
			result = selectedDevice.getTreatResult(treatmentIds[index]);
		}

		showResult(result);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Content
		View content = inflateContent(inflater, container,
				R.layout.fragment_chart_results);

		// UI

		resultName = (TextView) content
				.findViewById(R.id.fragment_chart_result_name);
		prevButton = (ImageView) content
				.findViewById(R.id.fragment_chart_result_prev);
		nextButton = (ImageView) content
				.findViewById(R.id.fragment_chart_result_next);
		dateText = (TextView) content
				.findViewById(R.id.fragment_chart_result_date);
		startTimeText = (TextView) content
				.findViewById(R.id.fragment_chart_result_start_time);
		finishTimeText = (TextView) content
				.findViewById(R.id.fragment_chart_result_finish_time);
		scaleView = (PainScaleView) content
				.findViewById(R.id.fragment_chart_result_chart);
		reliefImage = (ImageView) content
				.findViewById(R.id.fragment_chart_result_relief_reduction_image);
		reliefText = (TextView) content
				.findViewById(R.id.fragment_chart_result_relief_reduction_text);

		// Init

		prevButton.setOnClickListener(navListener);
		nextButton.setOnClickListener(navListener);

		ItensDevice selectedDevice = ItensDevice.getSelected();
		treatmentIds = selectedDevice.getTreatResultNames();
		// Three names give index 2, and showNext leaves it there because it is not below length -
		// 1, so treatment 3 is shown. An empty array gives -1, and with null or empty names
		// showNext shows the empty state.
		index = treatmentIds == null ? 0 : treatmentIds.length - 1;
		showNext();

		return content;

	}

}
