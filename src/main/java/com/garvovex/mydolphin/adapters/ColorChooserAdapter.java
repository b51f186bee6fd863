/*
 * Feeds a list of LED color choices. Each row inflates row_color_choose and shows one value of the
 * nested LedColors enum, translated through NetworkManager. Rows are recycled when the list hands
 * back a convertView.
 */
package com.garvovex.mydolphin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvovex.mydolphin.R;
import com.garvovex.mydolphin.data.NetworkManager;

public class ColorChooserAdapter extends BaseAdapter {

	Context ctx;

	public ColorChooserAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public int getCount() {

		return colors.length;
	}

	public Object getItem(int position) {
		return colors[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		TextView row_color;

		if (row == null) {

			row = View.inflate(ctx, R.layout.row_color_choose, null);

		}

		convertView = row;
		row_color = (TextView) convertView.findViewById(R.id.row_color);

		row_color.setText(NetworkManager.getInstance(ctx).translateString(
				"" + colors[position]));

		return convertView;
	}

	/**
	 * Positions follow the enum's declaration order, so 0 is Blue, 1 is Red and 2 is Green.
	 */
	LedColors[] colors = LedColors.values();

	/**
	 * Always inflates a new row and shows the raw enum name without translation.
	 */
	public View getView(int position) {

		View row;
		TextView txt;

		row = View.inflate(ctx, R.layout.row_color_choose, null);

		txt = (TextView) row.findViewById(R.id.row_color);
		txt.setText("" + colors[position]);

		return row;
	}

	enum LedColors {
		Blue, Red, Green
	}
}
