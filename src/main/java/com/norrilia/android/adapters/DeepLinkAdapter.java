/*
 * Lists, read-only, the subtasks of one task from a template on the DeepLink screen. setTask
 * supplies the parent task and redraws; until then the list is empty. Tapping a row that has
 * subtasks or notes opens another DeepLink screen for that subtask, while any other tap offers to
 * customize the template through a confirmation dialog that calls back into DeepLink.
 */
package com.norrilia.android.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.DeepLink;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.CheckedImageView;

public class DeepLinkAdapter extends BaseAdapter{		
	DeepLink context;
	Task parentTask = null;	
	
	public DeepLinkAdapter(DeepLink ctx){
		context = ctx;
	}
	
	@Override
	public int getCount() {
		return parentTask != null ? parentTask.getSubTasksSize() : 0;
	}

	@Override
	public Object getItem(int position) {
		
		// Rows expose no item or id; getView reads parentTask directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null){
			convertView = newView(position, parent);			
			holder = new ViewHolder();
			holder.checkLayout = (RelativeLayout)convertView.findViewById(R.id.checkLayout);
			holder.check = (CheckedImageView)convertView.findViewById(R.id.check);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.more = (Button)convertView.findViewById(R.id.more);
			holder.moreLayout = (RelativeLayout)convertView.findViewById(R.id.moreLayout);
			holder.importanceIndicator = (ImageView) convertView.findViewById(R.id.important);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// parentTask is non-null here, since getCount returns zero without it.
		final Task task = parentTask.getSubTaskAtPosition(position);
		holder.title.setText(task.getName());	
		
		// A task has content when it has subtasks or notes; the value is captured per bind and
		// decides what a row tap does.
		final boolean hasContent = task.getSubTasks().size() > 0 ||  task.hasNotes();
		if(hasContent){						
			holder.title.setTypeface(null, Typeface.BOLD);
		}
		else{
			holder.title.setTypeface(null, Typeface.NORMAL);
		}
		
		// One fixed colour marks important tasks and another the rest; both branches set it
		// because rows are recycled.
		if(task.isImportant()){
			holder.importanceIndicator.setBackgroundColor(Color.rgb(234, 111, 114));
		}
		else{
			holder.importanceIndicator.setBackgroundColor(Color.rgb(196, 214, 229));
		}
			
		// The more control is hidden and the background made white on every bind, so no row shows
		// them differently.
		holder.moreLayout.setVisibility(View.GONE);
		convertView.setBackgroundColor(Color.WHITE);
						
		// Listeners are replaced on each bind so a recycled row acts on its current position and
		// content.
		holder.checkLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				offerCustomize();				
			}			
		});
		holder.check.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				offerCustomize();				
			}			
		});
				
		convertView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(hasContent){		
					showSubtasks(position);	
				}
				else{
					offerCustomize();
				}
			}
		});
			
		return convertView;
	}
	
	/**
	 * Cancel only dismisses; OK dismisses and then asks DeepLink to customize.
	 */
	private void offerCustomize(){
		new AlertDialog.Builder(context)
    	.setTitle(context.getResources().getString(R.string.page_template_confirmCustomize_title))
    	.setMessage(context.getResources().getString(R.string.page_template_confirmCustomize_message))
    	.setNegativeButton(context.getResources().getString(R.string.common_cancel),
    		new DialogInterface.OnClickListener(){
	             public void onClick(DialogInterface dialog, int which) {	       
	            	 dialog.dismiss();
	             }
	    })
    	.setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener(){
             public void onClick(DialogInterface dialog, int which) {
            	 dialog.dismiss();
            	 context.customize();
             }
    	}).create().show();
	}	
		
	class ViewHolder {
		RelativeLayout checkLayout;
		ImageView importanceIndicator;
		ImageView check;
		TextView title;
		Button more;
		RelativeLayout moreLayout;	
	}

	private View newView(int position, ViewGroup parent){
		return context.getLayoutInflater().inflate(R.layout.row_checklist_item, parent, false);
	}
	
	public void showSubtasks(int position) {
		Intent i = new Intent(context, DeepLink.class);					
		// The subtask and the screen's template go to the new DeepLink screen, started for a
		// result with request code 4444 before the screen's transition runs.
		i.putExtra("task", parentTask.getSubTaskAtPosition(position));
		i.putExtra("template", context.template);
		context.startActivityForResult(i, 4444);		
		context.transitionInto();			
	}

	public void setTask(Task task) {
		// Replaces the parent task and redraws, so a null task empties the list.
		parentTask = task;
		notifyDataSetChanged();		
	}
}
