package com.norrilia.android.models;

/**
 * Plain holder; constructor order is image id, name, description, compatibility.
 */
public class ChecklistTemplate 
{
	public String name;
	public int imageId;
	public String description; 
    public boolean isMobileCompatible;
	
	public ChecklistTemplate(int i, String n, String desc, boolean mobileCompatible)
	{
		imageId = i;
		name = n;
		description = desc;
        isMobileCompatible = mobileCompatible;
	}
}
