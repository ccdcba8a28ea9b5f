/*
 * Feeds a list of assigned contacts to a list view, one row each with name, email, avatar, a
 * remove button and a pending marker. The list arrives through setContacts and may be null, which
 * shows no rows. Rows are inflated with the hosting activity's inflater and recycled through a
 * ViewHolder kept in the view tag. Tapping remove passes the row position to the activity's
 * stopSharingConfirm.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.AssignContact;
import com.norrilia.android.base.R;
import com.norrilia.android.models.Contact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AssignContactsAdapter extends BaseAdapter {
	AssignContact main;
	ImageLoader imageLoader;
    public DisplayImageOptions options;
    
	ArrayList<Contact> contacts;
	
	public AssignContactsAdapter(AssignContact context) {
		main = context;
		imageLoader = ImageLoader.getInstance();

		// The default contact drawable shows while loading, on failure and for an empty URI, and
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_contact)
				.showImageOnFail(R.drawable.default_contact)
				.showImageForEmptyUri(R.drawable.default_contact)
				.cacheInMemory(true).cacheOnDisk(true).build();
		
	}

	@Override
	public int getCount() {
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

		// To check weather a new view needs to be allocated.
		ViewHolder holder;
		// Only a newly inflated row looks up its children; a recycled row reuses its tagged
		// holder, so every field below must be reset on each bind.
		if (convertView == null) {
			convertView = newView(position, parent);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.email = (TextView) convertView.findViewById(R.id.email);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.remove = (ImageView) convertView.findViewById(R.id.remove);
			holder.pending = (TextView) convertView.findViewById(R.id.pending);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = contacts.get(position);
		holder.name.setText(contact.getName());
		holder.email.setText(contact.getEmail());
		imageLoader.displayImage(contact.getAvatar(), holder.image, options);
		// The first row never offers removal; with three contacts only rows 1 and 2 show the
		// button.
		if (position == 0) {
			holder.remove.setVisibility(View.GONE);
		} else {
			holder.remove.setVisibility(View.VISIBLE);
		}
		
		// The marker shows only for a checklist contact that is also pending; every other case
		// hides it, clearing state left from recycling.
		if (contact.isChecklistContact()) {
			if (contact.isPending()) {
				holder.pending.setVisibility(View.VISIBLE);
			} else {
				holder.pending.setVisibility(View.GONE);
			}
		} else {
			holder.pending.setVisibility(View.GONE);
		}

		// A fresh listener on each bind makes a recycled row report its current position.
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				main.stopSharingConfirm(position);
			}
		});
		return convertView;
	}

	/**
	 * Creates a new view for the list row
	 */
	private View newView(int position, ViewGroup parent) {
		return main.getLayoutInflater().inflate(R.layout.row_contacts_assigned,
				parent, false);
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

	public Contact getContact(int id) {
		Contact contact = null;
		if (contacts != null) {
			// A null list or an out-of-range id gives null instead of throwing; id 5 with three
			// contacts returns null.
			if (id >= 0 && id < contacts.size()) {
				contact = contacts.get(id);
			}
		}
		return contact;
	}

	public void removeContact(Contact contact) {
		// An unset list becomes empty, so removal there changes nothing but still refreshes the
		// view.
		if (contacts == null) {
			contacts = new ArrayList<Contact>();
		}
		contacts.remove(contact);
		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView name;
		TextView email;
		ImageView image;
		ImageView remove;
		TextView pending;
	}
}
