/*
 * Feeds an auto-complete drop-down with rows built from the task templates held by the
 * AddChecklist screen. Every count, item and row reads main.templates at call time, so the
 * drop-down shows whatever that field holds when the view asks. The filter does no matching of its
 * own: it returns empty results and only tells the view to redraw from main.templates.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.AddChecklist;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChecklistAutoCompleteAdapter  extends BaseAdapter implements Filterable{
	MyFilter filter;
	public DisplayImageOptions options;
	AddChecklist main;
	ImageLoader imageLoader;

	public ChecklistAutoCompleteAdapter(       AddChecklist ctx) {
		this.main = ctx;
		filter = new MyFilter();
		imageLoader = ImageLoader.getInstance();
		// Shared image options: a transparent drawable stands in while loading, on failure and for
		// an empty URI, and pictures are cached both in memory and on disc.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.transparent)
			.showImageOnFail(R.drawable.transparent) // resource or
														// drawable
			.showImageForEmptyUri(R.drawable.transparent) // resource or
															// drawable
			.cacheInMemory(true).cacheOnDisc(true).build();
	}

	@Override
	public int getCount() {

		// A null template list counts as empty instead of failing.
		return main.templates != null ? main.templates.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the template's name string, not the Task, for the row at pos.
		return main.templates.get(pos).getName();
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = newView(position, parent);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.mobile = (ImageView) convertView.findViewById(R.id.mobile);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Task template = main.templates.get(position);
		holder.name.setText(template.getName());
		// Builds the description from two counts and two resource strings, e.g. 3 users and 5
		// tasks give "3 <users text>. 5 <tasks text>".
		holder.description.setText(String.format("%d %s. %d %s",
				template.getPublicUsersCount(),
				main.getResources().getString(R.string.page_newChecklist_template_Users),
				template.getPublicTasksCount(),
				main.getResources().getString(R.string.page_newChecklist_template_Tasks)));
		
		imageLoader.displayImage(template.getPicture(), holder.image ,
				options);
		// Both branches set visibility because a recycled row may still show the badge of the
		// template it held before.
		if(template.isMobileFriendly()){
			holder.mobile.setVisibility(View.VISIBLE);
		}
		else{
			holder.mobile.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	private View newView(int position, ViewGroup parent) {
		return main.getLayoutInflater().inflate(
				R.layout.row_autocomplete_checklist, parent, false);
	}

	class ViewHolder {
		TextView name;
		TextView description;
		ImageView image;
		ImageView mobile;

	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The results are empty, so typed text never narrows the list; publishResults just
			// redraws from main.templates.
			return new FilterResults();
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}

	}
}
