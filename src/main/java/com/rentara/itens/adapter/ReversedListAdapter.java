/*
 * ArrayAdapter over strings that presents its items in reverse order, so position 0 shows the last
 * item added. getItem and getView both go through getItemAt, and one displayed position can be
 * marked selected, which sets the selected state on that row's text view.
 */
package com.rentara.itens.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ReversedListAdapter extends ArrayAdapter
{

private static final String TAG = "c";

protected Context context;
protected int layoutResId;
protected int textViewResId;
/**
 * Starts at 0, so the first displayed row is selected until setSelectedPosition is called; it is
 * compared with the displayed, reversed position.
 */
protected int selectedPosition;

public ReversedListAdapter(Context context, int layoutResId, int textViewResId)
{
	super(context, layoutResId, textViewResId);
	this.context = context;
	this.layoutResId = layoutResId;
	this.textViewResId = textViewResId;
}

public void setSelectedPosition(int position)
{
	selectedPosition = position;
	notifyDataSetChanged();
}

public String getItemAt(int position)
{
	// With 5 items, position 0 reads item 4 and position 4 reads item 0.
	return (String) super.getItem(getCount() - 1 - position);
}

@Override
public Object getItem(int position)
{
	return getItemAt(position);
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
		convertView.setTag(textView);
	}
	else
	{
		textView = (TextView) convertView.getTag();
	}

	String text = getItemAt(position);
	textView.setText(text);

	textView.setSelected(selectedPosition == position);
	return convertView;
}

}
