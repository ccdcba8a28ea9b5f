/*
 * Lists AddChecklist's category words, reading the categories array on every call, so the list
 * always shows the array the activity holds now. Recycled rows get new text and a new click
 * listener each time they are bound.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrilia.android.activities.AddChecklist;
import com.norrilia.android.base.R;

/**
 * Lists the category words of AddChecklist.categories. Tapping one hands it to
 * AddChecklist.categorySelected, which searches the templates for it.
 */
public class CategoriesAdapter extends BaseAdapter {

	AddChecklist context;

	public CategoriesAdapter(AddChecklist context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null array shows an empty list.
		return context.categories != null ? context.categories.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Entries are trimmed, so " Travel " is shown and handed on as "Travel".
		return context.categories[position].trim();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.row_category, parent, false);
		}
		final String category = (String) getItem(position);
		((TextView) convertView).setText(category);
		// Replaced on every bind, so a recycled row reports the category it shows now.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.categorySelected(category);
			}
		});
		return convertView;
	}
}
