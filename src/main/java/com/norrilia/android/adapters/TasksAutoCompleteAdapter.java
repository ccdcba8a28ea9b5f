/*
 * Supplies task-name suggestions to an autocomplete text view. Each filter pass runs an
 * AutoComplete command with the typed text, turns the returned records into a list of names, and
 * publishes that list as resultList, which getCount and getItem read. A failed or false execution,
 * an IOException or a null result each give an empty list, so the view shows no suggestions rather
 * than an error.
 */
package com.norrilia.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.norrilia.android.api.commands.task.AutoComplete;
import com.norrilia.android.api.parsers.models.AutoCompleteJSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TasksAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private List<String> resultList;
	private List<String> oldResultList;
	private Context context;
	
	public TasksAutoCompleteAdapter(Context context, int textViewResourceId){
		super(context, textViewResourceId);
		this.context = context;
	}
	
	@Override
	public int getCount(){
		// Zero until the first filter pass has published a list.
		return resultList == null ? 0 : resultList.size();
	}
	
	@Override
	public String getItem(int position){
    	if(resultList == null || resultList.size() == 0){
    		return null;
    	}
    	// A position past the end returns the last name. With 3 results, position 5 gives the item
    	// at index 2.
    	if(position < resultList.size())
    		return resultList.get(position);
    	else
    		return resultList.get(resultList.size()-1);
	}
	
	@Override
	public Filter getFilter(){
		return new Filter() {
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults filterResults = new FilterResults();
	            // performFiltering runs on the Filter's worker thread, so the blocking command
	            // call happens off the UI thread. A null constraint leaves the results empty with
	            // count 0.
	            if (constraint != null) {
	                // Retrieve the autocomplete results.
	                oldResultList = autocomplete(constraint.toString());
	                
	                // Assign the data to the FilterResults
	                filterResults.values = oldResultList;
	                filterResults.count = oldResultList.size();
	            }
	            return filterResults;
	        }

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	// publishResults runs on the UI thread. A count of 0 invalidates the data set
	        	// instead of reporting a change.
	        	resultList = results != null ? (List<String>) results.values : null;
	            if (results != null && results.count > 0) {
	                notifyDataSetChanged();
	            } else {
	                notifyDataSetInvalidated();
	            }
	        }
	    };
	}
	
	private List<String> autocomplete(String text) {
		AutoComplete command = new AutoComplete(text);
		try {
			boolean executionResult = command.execute(context);
			if(!executionResult){
				return new ArrayList<String>();
			}
		} catch (IOException e) {
			return new ArrayList<String>();
		}
		List<AutoCompleteJSON> result = command.getResult();
		if(result == null){
			return new ArrayList<String>();
		}
		List<String> ret = new ArrayList<String>();
		// Only each record's name is kept, in the order the command returned the records.
		for(AutoCompleteJSON res : result){
			ret.add(res.getName());
		}
		return ret;
	}
}
