/*
 * Renders one row per docInfoItem. ArrayAdapter takes the row count from the values array, while
 * the text comes from the item list, so the caller keeps both the same length.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class docAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<docInfoItem> docii;
	
	public docAdapter(Context context, ArrayList<docInfoItem> docii, String[] values) {
		super(context, R.layout.settingslayout, values);
		this.context = context;
		this.docii = docii;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new doclayout row on each call, and position indexes docii directly, so it
		// must be below docii's size.
		View rowView = inflater.inflate(R.layout.doclayout, parent, false);

		TextView tvDoc = (TextView) rowView.findViewById(R.id.doc_text);
		tvDoc.setText(docii.get(position).text);

		return rowView;
	}
}
