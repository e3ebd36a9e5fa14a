/*
 * Supplies drawer rows, each a label from labels and an icon from iconResIds at the same position,
 * and dims every row except positions 2 and 4 while GTCore reports the PIN unverified.
 */
package com.lorvalia.gtpin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Row adapter for the drawer icon menu: each row shows a label with its icon.
 */

public class DrawerIconRowAdapter extends ArrayAdapter<String> {

	private static final String logTag = DrawerIconRowAdapter.class
			.getSimpleName();
	/**
	 * Parallel to iconResIds: both need an entry at every position the list asks for, or getView
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String[] labels;
	private int[] iconResIds;
	GTCore core;

	Context context;

	public DrawerIconRowAdapter(Context context, int resource, String[] labels,
			int[] iconResIds) {
		super(context, resource, labels);

		this.context = context;
		this.labels = labels;
		this.iconResIds = iconResIds;
		core = GTCore.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call; attachToRoot false leaves adding it to parent to
		// the list.
		View rowView = inflater.inflate(R.layout.drawer_list_row, parent, false);

		TextView labelTextView = (TextView) rowView
				.findViewById(R.id.labelTextView);
		ImageView iconImageView = (ImageView) rowView
				.findViewById(R.id.iconImageView);

		labelTextView.setText(labels[position]);
		iconImageView.setImageResource(iconResIds[position]);

		// Until the PIN is verified, only rows 2 and 4 stay enabled
		if (!core.ismPinVerified() && (position != 2 && position != 4)) {
			labelTextView.setEnabled(false);
			// Only the label is disabled and dimmed; the icon keeps full opacity.
			labelTextView.setAlpha((float) 0.3);
		}

		return rowView;
	}

}
