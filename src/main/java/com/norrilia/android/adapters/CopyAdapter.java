/*
 * Lets the user pick a destination task for copying the Copy screen's origin tasks, walking the
 * task tree one level at a time. The rows are the subtasks of one current task, which getCurrent
 * loads lazily; each navigation step sets a new current task and clears init so the next read
 * fetches it again from the controller. Rows the Copy screen accepts as targets take a tap to copy
 * there, and those with subtasks can also be stepped into; goBack climbs to the parent or leaves
 * the screen.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilia.android.activities.Copy;
import com.norrilia.android.base.R;
import com.norrilia.android.controllers.TaskController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;

public class CopyAdapter extends BaseAdapter{
	boolean init = false;
	TaskController controller;
	Task current;
	Copy context;
	ListView lv;
	
	public CopyAdapter(Copy context, TaskController controller, ListView lv){
		this.controller = controller;
		this.context = context;
		this.lv = lv;
		this.current = null;
		init = false;
	}
	
	@Override
	public int getCount() {
		Task cur = getCurrent();
		return (cur != null && cur.getSubTasks() != null  ) ? cur.getSubTasks().size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		Task cur = getCurrent();
		return cur != null ? cur.getSubTaskAtPosition(pos) : null;
	}
	
	
	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){			
			convertView = newView(parent);
			holder = new ViewHolder();			
			holder.row = convertView;
			holder.title = (TextView) convertView.findViewById(R.id.title);			
			holder.goDeep =	(Button)convertView.findViewById(R.id.goDeep);
			holder.goDeepLayout = (RelativeLayout)convertView.findViewById(R.id.goDeepLayout);			
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		Task cur = getCurrent();
		Task sub = cur.getSubTaskAtPosition(position);
		holder.title.setText(sub.getName());
		holder.pos = position;
		// Hidden first on every bind so a recycled row does not keep the go-deep control of an
		// earlier target.
		holder.goDeepLayout.setVisibility(View.GONE);			
		if(context.canCopyTaskTo(sub)){
			holder.title.setTextColor(context.getColorFilter(R.attr.editTextColor));
			holder.title.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					copyClicked(position);					
				}				
			});
			holder.row.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					copyClicked(position);					
				}				
			});
			// Only accepted targets that have children get the go-deep control.
			if(sub.getSubtasksCount() > 0){		
				holder.goDeepLayout.setVisibility(View.VISIBLE);
				holder.goDeepLayout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {						
						goDeepClicked(position);						
					}					
				});
				holder.goDeep.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {						
						goDeepClicked(position);						
					}					
				});
			}
		}
		else{
			holder.title.setTextColor(context.getColorFilter(R.attr.colorDivider));
			// A recycled row drops the taps it took as a target.
			holder.title.setOnClickListener(null);
			holder.row.setOnClickListener(null);
		}
		
		return convertView;
	}
	
	protected void goDeepClicked(int position) {
		ChecklistLogger.event(context, "task", "copy-goDeep", null, null);
		Task cur = getCurrent();
		Task into = cur.getSubTaskAtPosition(position);
		// If no subtask is found at that position, the screen is left for the dashboard instead.
		if(into == null){
			context.navigateToDashboard();
		}
		else{
			// Clearing init makes getCurrent reload this task through
			// controller.getTasksList(into.getId()) before the rows are redrawn.
			current = into;
			init = false;
			notifyDataSetChanged();			
		}
		
	}

	protected void copyClicked(int position) {
		// Logs the number of origin tasks as the event value, copies them under the chosen
		// subtask, then returns to the origin task's screen.
		ChecklistLogger.event(context, "task", "copied", null, Long.valueOf(context.origins.size()) );
		Task cur = getCurrent();
		controller.copyTasks(context.origins, cur.getSubTaskAtPosition(position));
		context.navigateToTask(context.origin.getId(), false);
	}

	
	
	private Task getCurrent(){
		if(!init){
			// A null current task loads id 0; otherwise the current id is fetched again, so after
			// stepping into task 42 the list comes from getTasksList(42). Setting init stops later
			// calls fetching until navigation clears it.
			current = controller.getTasksList(current == null ? 0 :(current.getId()));
			init = true;
		}
		return current;
	}
		
	private View newView(ViewGroup parent){
		return context.getLayoutInflater().inflate(R.layout.row_move, parent, false);
	}

	public void goBack() {
		ChecklistLogger.event(context, "task", "copy-goBack", null, null);
		Task cur = getCurrent();
		// A current task with a name steps up: its parent is fetched and, with init cleared,
		// reloaded through getTasksList on the next read. Otherwise the screen closes onto the
		// origin's parent task.
		if(cur != null && cur.getName() != null){
			current = controller.getTask(cur.getParentId());
			init = false;
			notifyDataSetChanged();
		}
		else{
			context.navigateToTask(context.origin.getParentId(), false);
		}	
	}
	
	class ViewHolder implements OnClickListener{		
		 TextView title;		
		 RelativeLayout goDeepLayout;
		 Button goDeep;
		 int pos;
		 View row;
		 
		@Override
		public void onClick(View v) {
			// Copies into the row at pos, which getView rewrites on each bind.
			copyClicked(pos);			
		}		
	}

}
