/*
 * Serializable contact record whose identity is its numeric id alone: equals and hashCode look
 * only at id, so two contacts with different names but the same id are equal. Status codes run
 * from -1 to 2, and a new contact starts as pending. getSmartAvatar derives display text from the
 * avatar, name or email and caches it.
 */
package com.norrilia.android.models;

import android.util.Log;

import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.StringUtils;

import java.io.Serializable;

public class Contact implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id = 0;
	private String extAccountId;
	private String extContactId;

	private String name;
	private String email;
	private String avatar;
	private String smartAvatar;

	/**
	 * Defaults to pending; isPending and isActive only compare against the codes, and setStatus
	 * accepts any int.
	 */
	private int status = STATUS_PENDING;

	public static final int STATUS_INVALID = -1;
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_BLOCK = 2;
	
	private boolean inviter;
	
	private boolean isChecklistContact;
	
	private boolean isMerged = false;
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}

	public String getExtContactId()
	{
		return extContactId;
	}

	public void setExtContactId(String extContactId)
	{
		this.extContactId = extContactId;
	}

	public String getExtAccountId()
	{
		return extAccountId;
	}

	public void setExtAccountId(String extAccountId)
	{
		this.extAccountId = extAccountId;
	}	
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getEmail() 
	{
		return email;
	}
	
	public void setEmail(String email) 
	{
		this.email = email;
	}
	
	public boolean isPending()
	{
		return (status == STATUS_PENDING);
	}
	
	public boolean isActive()
	{
		return (status == STATUS_ACTIVE);
	}
	
	public int getStatus() 
	{
		return status;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}
	
	public boolean isInviter()
	{
		return inviter;
	}

	public void setInviter(boolean inviter)
	{
		this.inviter = inviter;
	}

	public boolean isChecklistContact()
	{
		return isChecklistContact;
	}

	public void setChecklistContact(boolean isChecklistContact)
	{
		this.isChecklistContact = isChecklistContact;
	}

    public boolean isMerged()
	{
        return this.isMerged;
    }

	public void setMerged(boolean isMerged)
	{
		this.isMerged = isMerged;
	}

	public String getSmartAvatar()
	{
		// Computed once and then cached: a non-empty avatar wins, otherwise initials from the
		// name, otherwise from the email, otherwise "AA" after logging an error. Later changes to
		// the avatar, name or email do not refresh it.
		if (smartAvatar == null)
		{
			if (avatar != null && !"".equals(avatar))
			{
				smartAvatar = avatar;
			}
			else if (name != null && name.length() >= 2)
			{
				smartAvatar = getInitials(name);
			}
			else if (email != null && email.length() >= 2)
			{
				smartAvatar = getInitials(email);
			}
			else
			{
				ChecklistLogger.log(Log.ERROR, "Contact.getSmartAvatar", "Count not get contact smart avatar:" + this);

				smartAvatar = "AA";
			}
		}

		return smartAvatar;
	}
	
	@Override
	public String toString() 
	{
		// Falls back to email when the name is empty, and returns null if both are missing.
		return (StringUtils.isEmpty(name)) ? email : name;
	}

	public String getInitials(String value)
	{
		// Takes the first letter of each of the first two space-separated words, so "Ana Lee"
		// gives "AL". A single word such as "Ana" is returned whole, as is any value shorter than
		// two characters. A leading space makes the first part empty; its substring then throws,
		// which is logged, and the value is returned unchanged.
		if (value != null &&  value.length() >= 2)
		{
			try
			{
				String[] parts = value.split(" ");

				if (parts.length > 1)
				{
					value = parts[0].substring(0,1) + parts[1].substring(0,1);
				}
			}
			catch (Exception e)
			{
				ChecklistLogger.log(Log.ERROR, "Contact.getInitials", value + ":" + e.getMessage());
			}
		}

		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o != null && getClass() == o.getClass())
		{
			Contact contact = (Contact) o;

			if (this.getId() == contact.getId())
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into an int the way Long.hashCode does, so contacts that are equal
		// by id hash alike.
		return (int) (id ^ (id >>> 32));
	}
}
