/*
 * Adapter whose rows are string resource ids: getItemId returns the id at a position and getItem
 * turns it into text through the context. setItemIds replaces the whole list and refreshes the
 * view, while addItemId appends without notifying. A row shows as selected when its resource id
 * equals the one given to setSelectedId.
 */
package com.rentara.itens.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectableAdapter extends BaseAdapter
{
protected Context context;
protected int layoutResId;
protected int textViewResId;
protected ArrayList<Integer> selectedIds;
/**
 * Compared with resource ids, not positions; the starting value -1 selects no row.
 */
protected int selectedId;
protected ColorStateList textColor;

public SelectableAdapter(Context context, int layoutResId, int textViewResId)
{
	super();
	this.context = context;
	this.layoutResId = layoutResId;
	this.textViewResId = textViewResId;
	this.textColor = null;

	selectedIds = new ArrayList<Integer>();
	selectedId = -1;
}

public void addItemId(int id)
{
	selectedIds.add(id);
}

public void setTextColor(ColorStateList color)
{
	// Read only when a row is inflated, so it has to be set before the list first draws; recycled
	// rows keep the colour they were created with.
	textColor = color;
}

public void setItemIds(int... ids)
{
	selectedIds.clear();
	for (int id : ids)
	{
		selectedIds.add(id);
	}
	notifyDataSetChanged();
}

public void setSelectedId(int id)
{
	selectedId = id;
	notifyDataSetChanged();
}

@Override
public int getCount()
{
	return selectedIds.size();
}

@Override
public Object getItem(int position)
{
	return context.getString((int) getItemId(position));
}

@Override
public long getItemId(int position)
{
	return selectedIds.get(position);
}

@Override
public View getView(int position, View convertView, ViewGroup parent)
{
	LayoutInflater inflater = LayoutInflater.from(context);
	TextView textView;

	if (convertView == null)
	{
		convertView = inflater.inflate(layoutResId, parent, false);
		textView = (TextView) convertView.findViewById(textViewResId);

		if (textColor != null)
		{
			textView.setTextColor(textColor);
		}
		convertView.setTag(textView);
	}
	else
	{
		textView = (TextView) convertView.getTag();
	}

	String text = (String) getItem(position);
	textView.setText(text);

	// getItemId widens the stored Integer to long, so the int selectedId is compared numerically.
	boolean selected = selectedId == getItemId(position);
	textView.setSelected(selected);
	return convertView;
}

}
