/*
 * Shows campaigns as rows with a title and an icon loaded through the Universal Image Loader. The
 * list is set from outside with setCampaigns or emptied with clearCampaigns; neither call notifies
 * the list, so the caller decides when to refresh it. A tap on a row, its image or its text logs a
 * wizard click event with the campaign's partner, then asks the Checklist to open the wizard for
 * that campaign.
 */
package com.norrilia.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrilia.android.activities.Checklist;
import com.norrilia.android.base.R;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Campaign;
import com.norrilia.android.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WizardAdapter extends BaseAdapter {

	List<Campaign> campaigns;
	Checklist checklist;
	ImageLoader imageLoader;
	DisplayImageOptions wizardImageOptions;
	
	
	public WizardAdapter(Checklist context){
		this.checklist = context;
		imageLoader = ImageLoader.getInstance();
		// One options object is shared by every row. The transparent drawable is shown while an
		// icon loads, when it fails and when the URI is empty, and loaded icons are cached in
		// memory and on disc.
		wizardImageOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.transparent)
			.showImageOnFail(R.drawable.transparent)
			.showImageForEmptyUri(R.drawable.transparent)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
	}
	
	@Override
	public int getCount() {
		return campaigns == null ? 0 : campaigns.size();
	}

	@Override
	public Object getItem(int pos) {
		// Null for a null list or for a position outside 0 to size-1. For example, position 3 of a
		// 3-item list gives null.
		return campaigns != null && pos < campaigns.size() && pos >= 0 ? campaigns.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Campaign campaign = (Campaign) getItem(position);
		// A position with no campaign returns before any view is inflated or bound.
		if(campaign == null)
			return null;
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = this.checklist.getLayoutInflater().inflate(R.layout.row_wizard_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.wizardImage = (ImageView) convertView.findViewById(R.id.wizardImage);
			viewHolder.wizardText = (TextView) convertView.findViewById(R.id.wizardText);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// All three targets route to handleClick with this bind's position. They are set again on
		// each bind so that a recycled row points at its current campaign.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(position);
			}
		});
		viewHolder.wizardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(position);
			}
		});
		viewHolder.wizardText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(position);
			}
		});
		viewHolder.wizardText.setText(campaign.getTitle());
		// The loader fetches the icon when an icon URL is present. Without one it cancels a load
		// still pending for a recycled row and shows the empty-URI image in place of the old icon.
		if(!StringUtils.isEmpty(campaign.getIconUrl())){
			imageLoader.displayImage(campaign.getIconUrl(), viewHolder.wizardImage, wizardImageOptions);
		}
		else{
			imageLoader.displayImage(null, viewHolder.wizardImage, wizardImageOptions);
		}
		
		convertView.setVisibility(View.VISIBLE);
		return convertView;
	}
	
	public List<Campaign> getCampaigns() {
		return campaigns;
	}

	public void setCampaigns(List<Campaign> campaigns) {
		this.campaigns = campaigns;
	}
	
	public void clearCampaigns() {
		this.campaigns = new ArrayList<Campaign>();
	}

	class ViewHolder {
		ImageView wizardImage;
		TextView wizardText;
	}

	private void handleClick(int position) {
		// The campaign is looked up again at click time, so a tap after the list was cleared or
		// shortened finds null and does nothing.
		final Campaign campaign = (Campaign) getItem(position);
		if (campaign != null) {
			// The click is logged before navigation, with the campaign's partner as the event
			// label.
			ChecklistLogger.event(checklist, "wizard", "click", campaign.getPartner(), null);
			checklist.gotoWizard(campaign);
		}
	}
}
