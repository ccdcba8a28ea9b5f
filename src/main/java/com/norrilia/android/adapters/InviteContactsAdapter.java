/*
 * Shows contacts for inviting, with a search filter over name and email. Two lists are kept:
 * original holds the full set and contacts holds what is shown, which is the full set until a
 * filter result replaces it. setContacts, addContact and removeContact update both lists, while
 * filtering reads original on a background thread and publishes its matches into contacts on the
 * UI thread. Row taps and remove taps go back to the InviteContacts screen with the row's position
 * in the shown list.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.InviteContacts;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Contact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class InviteContactsAdapter extends BaseAdapter implements Filterable {

	InviteContacts main;
	ArrayList<Contact> contacts = new ArrayList<Contact>();
	ArrayList<Contact> original = new ArrayList<Contact>();
	ImageLoader imageLoader;
	public DisplayImageOptions options;
	MyFilter filter;
	
	public InviteContactsAdapter(InviteContacts context) {
		main = context;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_contact)
		.showImageOnFail(R.drawable.default_contact)		
		.showImageForEmptyUri(R.drawable.default_contact)
		.cacheInMemory(true)
		.cacheOnDisk(true)		
		.build();
		filter = new MyFilter();
	}

	@Override
	public int getCount() {
		// A null shown list, which a null filter constraint produces, counts as empty.
		return contacts != null ? contacts.size() : 0;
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
		ViewHolder holder = null;		
		if(convertView == null){
			convertView = newView(position, parent);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.email = (TextView)convertView.findViewById(R.id.email);				
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.friendCheck = (ImageView)convertView.findViewById(R.id.friendCheck);
			holder.remove = (ImageView)convertView.findViewById(R.id.remove);
			holder.pending = (TextView)convertView.findViewById(R.id.pending);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
			// Every badge's visibility is set on each path, since a recycled row may still show
			// the state of its previous contact.
			Contact contact = contacts.get(position);
			holder.name.setText(contact.getName());	
			holder.email.setText(contact.getEmail());
			imageLoader.displayImage(contact.getAvatar(), holder.image, options);
			
			if(contact.isChecklistContact()){
				holder.friendCheck.setVisibility(View.VISIBLE);				
				// Linked contacts show the remove control except when the screen was opened for
				// assigning.
				if(main.fromAssign){
					holder.remove.setVisibility(View.GONE);
				}
				else{
					holder.remove.setVisibility(View.VISIBLE);
				}
				if(contact.isPending()){
					// A pending link reads as approve when this contact sent the invite, and as
					// pending otherwise.
					if(contact.isInviter()){
						holder.pending.setText(R.string.page_contacts_approve);
					}
					else{
						holder.pending.setText(R.string.page_contacts_pending);
					}					
					holder.pending.setVisibility(View.VISIBLE);
				}
				else{
					holder.pending.setVisibility(View.GONE);
				}
			}
			else{
				holder.friendCheck.setVisibility(View.GONE);
				holder.remove.setVisibility(View.GONE);
				holder.pending.setVisibility(View.GONE);
			}
			
			// position indexes the shown list, so after filtering it can differ from the contact's
			// place in original.
			holder.remove.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					main.removeContact(position);
				}				
			});
			
			convertView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					main.contactClicked(position);					
				}				
			});
		return convertView;
	}
	
	
	
	private View newView(int position, ViewGroup parent){
		return main.getLayoutInflater().inflate(R.layout.row_contacts_invite, parent, false);
	}
		
	class ViewHolder{
		TextView name;
		TextView email;
		ImageView image;
		ImageView friendCheck;
		ImageView remove;
		TextView pending;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	
	public void setContacts(ArrayList<Contact> toSet){
		if(toSet != null){
			// The shown list becomes the caller's own list object; a null argument leaves both
			// lists as they were, though the adapter still redraws.
			contacts = toSet;
		}
		// original is a copy, so adding to both lists does not add twice to one of them.
		if(toSet != null){
			original = new ArrayList<Contact>(toSet);
		}
		notifyDataSetChanged();;
	}
	
	public void updateContact(int index, boolean isContact, boolean isMerged){
		if(contacts != null){
			// index is in the shown list; original holds the same Contact objects, so the change
			// is seen there too.
			contacts.get(index).setMerged(isMerged);
			contacts.get(index).setChecklistContact(isContact);
			notifyDataSetChanged();
		}
	}
	
	public void removeContact(int index){
		if(contacts != null){
			// Removed from the full list too, so a later filter does not bring it back.
			Contact removed = contacts.remove(index);			
			if(original != null){
				// A new list, so a filter still reading the old one on its thread is not disturbed.
				original = new ArrayList<Contact>(original);
				// remove(Object) drops the first element equal to the removed contact.
				original.remove(removed);
			}
		}
		notifyDataSetChanged();		
	}
	
	public void addContact(Contact c){
		if(contacts != null){
			contacts.add(c);
		}
		if(original != null){
			// Copied before adding, for the same reason as in removeContact.
			original = new ArrayList<Contact>(original);
			original.add(c);
		}	
		notifyDataSetChanged();
	}

	public Contact getContact(int position) {
		return contacts == null ? null : contacts.get(position);
	}

	public void filterContacts(String filter) {
		// Filtering runs asynchronously, so the shown list changes only later, when publishResults
		// runs.
		getFilter().filter(filter);
	}
	
	 private class MyFilter extends Filter {
		 
		 @Override
		 protected FilterResults performFiltering(CharSequence constraint) {
			 	FilterResults oReturn = new FilterResults();
			 	ArrayList<Contact> results = new ArrayList<Contact>();
			 	// A null constraint gives results with null values and count 0, which
			 	// publishResults turns into a null shown list.
			 	if(constraint != null){
			 		// Matching is a case-insensitive substring test: a constraint "AN" becomes
			 		// "an" and keeps a contact named "Dana" or one whose email contains "an". An
			 		// empty constraint keeps every contact that has a name or email.
			 		String tobeChecked = constraint.toString().toLowerCase();
				 	if( original != null && original.size() > 0 ){
				    	for ( Contact c : original ) {
							String name = c.getName();
							if(name != null){
								name = name.toLowerCase();
							}
							String email = c.getEmail();
							if(email != null){
								email = email.toLowerCase();
							}
							if(    (name != null && name.contains(tobeChecked))
									|| (email != null && email.contains(tobeChecked))){
								results.add(c);
							}				        			        	
				        }
				    }
				    oReturn.values = results;
				    oReturn.count = results.size();				 
			 	}
			    return oReturn;				
		 	}
		 
		 @Override
		 protected void publishResults(CharSequence constraint, FilterResults results) {		 	 
			 	// The shown list is replaced, not merged; original stays intact for the next
			 	// search.
			 	InviteContactsAdapter.this.contacts = (ArrayList<Contact>)results.values;
				InviteContactsAdapter.this.notifyDataSetChanged();		        
		 	}
	 }

}
