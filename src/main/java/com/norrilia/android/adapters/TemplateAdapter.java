/*
 * Lists the direct subtasks of one parent Task for the Template screen; setTask swaps the parent
 * and refreshes the list. Each row shows the subtask's name, in bold when the subtask has subtasks
 * or notes, beside a coloured importance marker. Tapping a row with such sub content opens a
 * nested Template activity for that subtask. Tapping any other row, or the check area of any row,
 * asks the user to confirm and then calls the activity's customize().
 */
package com.norrilia.android.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Template;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Task;
import com.norrilia.android.views.CheckedImageView;

public class TemplateAdapter extends BaseAdapter {

	Task parentTask = null;
	Template context;
	
	public TemplateAdapter(Template context){
		this.context = context; 
	}
	
	/**
	 * utility method for retrieving the number of children
	 * @return int 
	 */
    @Override
    public int getCount() {
    	// Zero until setTask supplies a parent. getView reads parentTask without a null check and
    	// so depends on this.
    	return parentTask != null ? parentTask.getSubTasksSize() : 0;
    }

    @Override
    public Object getItem(int position) {
    	return null;
    }

    @Override
    public long getItemId(int position) {
    	return 0;
    }    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
    	// A new row is inflated and its child views are cached in a ViewHolder stored as the row's
    	// tag. A recycled row reuses that holder, so every visual property below is set on each
    	// bind to replace what the previous item left.
    	if (convertView == null) {
        	convertView = newView(position,parent);
        	viewHolder = new ViewHolder();
        	convertView.setTag(viewHolder);
        	viewHolder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.checkLayout);
        	viewHolder.check = (CheckedImageView) convertView.findViewById(R.id.check);
        	viewHolder.title = (TextView) convertView.findViewById(R.id.title);
        	viewHolder.more = (Button) convertView.findViewById(R.id.more);
            viewHolder.moreLayout = (RelativeLayout) convertView.findViewById(R.id.moreLayout);
            viewHolder.importanceIndicator = (ImageView) convertView.findViewById(R.id.important);
        }
    	else {
    		viewHolder = (ViewHolder) convertView.getTag();
    	}
    	
    	final Task item = parentTask.getSubTaskAtPosition(position);

    	viewHolder.title.setText(item.getName());
    	// Sub content means at least one subtask or notes. The same flag decides below whether a
    	// row tap opens the subtask or offers customizing.
    	boolean hasSubContent = item.getSubTasks().size() > 0 || item.hasNotes();
    	if(hasSubContent){
    		viewHolder.title.setTypeface(null, Typeface.BOLD);
    	}
    	else{
    		viewHolder.title.setTypeface(null, Typeface.NORMAL);
    	}
    	if(item.isImportant()){
        	viewHolder.importanceIndicator.setBackgroundColor(Color.rgb(234, 111, 114));
    	}
    	else{
        	viewHolder.importanceIndicator.setBackgroundColor(Color.rgb(196,214,229));
    	}
    	// The more area is hidden and the background reset to white on every bind, so a recycled
    	// row looks the same as a new one.
    	viewHolder.moreLayout.setVisibility(View.GONE);
		convertView.setBackgroundColor(Color.WHITE);
		// Listeners are replaced on each bind so that they capture this bind's position and flag
		// rather than the row's earlier ones.
		viewHolder.checkLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				offerCustomize();
			}
		});
		viewHolder.check.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				offerCustomize();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasSubContent){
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
	 * Either button dismisses the dialog; only OK goes on to call customize() on the Template
	 * activity.
	 */
	private void offerCustomize() {
		new AlertDialog.Builder(context)
			.setTitle(context.getResources().getString(R.string.page_template_confirmCustomize_title))
			.setMessage(context.getResources().getString(R.string.page_template_confirmCustomize_message))
			.setNegativeButton(context.getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
				}
			})
			.setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					context.customize();
				}
			})
			.create().show();
	}

    private View newView(int position, ViewGroup parent) {
    	return context.getLayoutInflater().inflate(R.layout.row_checklist_item, parent, false);
    }
	
	public void showSubtasks(int position) {
		Intent intent = new Intent(context, Template.class);
		// The whole subtask is passed as the task extra together with the current templateId, so
		// the nested screen opens on that subtask within the same template. Request code 4444
		// identifies its result when it returns.
		intent.putExtra("task", parentTask.getSubTaskAtPosition(position));
		intent.putExtra("templateId", context.templateId);
		context.startActivityForResult(intent, 4444);
    	context.transitionInto();
	}
	
	public void setTask(Task task) {
		// Notifying after the swap redraws the list from the new parent's subtasks, and getCount
		// reads the new size.
		this.parentTask = task;
		notifyDataSetChanged();
	}
	
    class ViewHolder {
        RelativeLayout checkLayout;
    	ImageView check;
        TextView title;
        Button more;
        RelativeLayout moreLayout;
        ImageView importanceIndicator;
    }
}
