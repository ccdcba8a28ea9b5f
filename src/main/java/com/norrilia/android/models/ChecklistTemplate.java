/*
 * Plain holder for a template's name, image resource id, description and mobile suitability, all
 * public and mutable.
 */
package com.norrilia.android.models;

public class ChecklistTemplate 
{
	public String name;
	public int imageId;
	public String description; 
    public boolean isMobileCompatible;
	
	public ChecklistTemplate(int imageRes, String templateName, String desc, boolean mobileCompatible)
	{
		imageId = imageRes;
		name = templateName;
		description = desc;
        isMobileCompatible = mobileCompatible;
	}
}
