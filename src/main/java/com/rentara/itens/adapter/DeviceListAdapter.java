/*
 * Adapter that merges connected devices and BLE scan results into one list of DeviceEntry rows.
 * setDevices first adds each connected device as a selected row carrying its index, then appends
 * scan results whose address is not already listed, unselected and with id -1. getView shows each
 * entry's name and sets the row's selected state from the entry.
 */
package com.rentara.itens.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentara.itens.R;
import com.rentara.itens.device.BleScanner;
import com.rentara.itens.device.ItensDevice;
import com.etsmart.util.StringUtils;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter
{
protected Context context;
protected ArrayList<DeviceEntry> entries;

public DeviceListAdapter(Context context)
{
	super();
	this.context = context;
	this.entries = new ArrayList<>();
}

public void setDevices(BleScanner.ScannedDevice[] scanResults)
{
	entries.clear();
	// Connected addresses are joined as "A;B;" and scan results are matched against that string
	// with contains, a substring test on the joined text.
	String addressList = "";

	Integer[] indexes = ItensDevice.getDeviceIndexes();
	if (indexes != null)
	{
		for (Integer index : indexes)
		{
			ItensDevice device = ItensDevice.getDevice(index);
			if (device != null && device.isConnected())
			{
				DeviceEntry entry = new DeviceEntry();
				entry.id = device.getIndex();
				entry.name = device.getStatusText();
				entry.selected = true;
				entry.address = device.getConnectedAddress();
				entry.scanResult = null;
				entries.add(entry);

				// A connected device with no address still gets a row but cannot filter out any
				// scan result.
				if (!StringUtils.isEmpty(entry.address))
				{
					addressList += entry.address + ";";
				}
			}
		}
	}

	if (scanResults != null)
	{
		for (int scanIndex = 0; scanIndex < scanResults.length; scanIndex++)
		{
			String address = scanResults[scanIndex].device.getAddress();
			if (!addressList.contains(address))
			{
				DeviceEntry entry = new DeviceEntry();
				entry.id = -1;
				entry.name = scanResults[scanIndex].data.name;
				entry.selected = false;
				entry.address = address;
				entry.scanResult = scanResults[scanIndex];
				entries.add(entry);
			}
		}
	}

	notifyDataSetChanged();
}

@Override
public int getCount()
{
	return entries.size();
}

@Override
public Object getItem(int position)
{
	return entries.get(position);
}

@Override
public long getItemId(int position)
{
	// Returns 0 for every row; the entry's own id field carries the device index, or -1 for scan
	// rows.
	return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent)
{
	LayoutInflater inflater = LayoutInflater.from(context);
	TextView textView;

	if (convertView == null)
	{
		convertView = inflater.inflate(R.layout.item_common_purple, parent, false);
		textView = (TextView) convertView.findViewById(R.id.item_common_purple_text);
		textView.setTextColor(context.getResources().getColorStateList(R.color.n_black_ps_white));
		// The TextView is kept in the row's tag so recycled rows skip findViewById; the text
		// colour is set only when a row is inflated and stays with it when recycled.
		convertView.setTag(textView);
	}
	else
	{
		textView = (TextView) convertView.getTag();
	}

	DeviceEntry entry = (DeviceEntry) getItem(position);
	textView.setText(entry.name);
	textView.setSelected(entry.selected);
	return convertView;
}

/**
 * id is the device index for connected rows and -1 for scan rows; scanResult is set only for scan
 * rows.
 */
public static class DeviceEntry
{
	public int id;
	public String name;
	public boolean selected;
	public String address;
	public BleScanner.ScannedDevice scanResult;
}

}
