/*
 * Binds a cursor of search results to list rows, showing each row's name column and keeping its
 * _id as the row's tag. A tap on a row reads that tag back and asks the owning TasksList to
 * navigate to that task.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilia.android.activities.TasksList;
import com.norrilia.android.base.R;

public class SearchResultsAdapter  extends ResourceCursorAdapter {

	TextView viewName;
	TasksList main;
	
	public SearchResultsAdapter(TasksList context, int layout, Cursor c) {
		// The false flag turns off auto-requery, so this adapter does not re-query the cursor when
		// its content changes.
		super(context, layout, c, false);
		this.main = context;
	}
	
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent){

		final View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_results, parent, false);
		viewName = (TextView) rowView.findViewById(R.id.name);
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked(v);
			}
		});
		return rowView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cur) {
		String name = cur.getString(cur.getColumnIndex( "name" ));
		Long id = cur.getLong(cur.getColumnIndex( "_id" ));
		((TextView) view.findViewById(R.id.name)).setText(name);
		// The id is stored as a Long because clicked() casts the tag straight back to Long, so the
		// two must stay in step.
		view.setTag(id);
	}
	
	private void clicked(View v){
		this.main.navigateToTask((Long) v.getTag(), true);		
	}
	
}
