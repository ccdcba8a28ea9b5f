package com.norrilia.android.api.commands;

import com.norrilia.android.api.commands.contact.Accept;
import com.norrilia.android.api.commands.contact.Decline;
import com.norrilia.android.api.commands.contact.Invite;
import com.norrilia.android.api.commands.contact.ListContacts;
import com.norrilia.android.api.commands.media.Delete;
import com.norrilia.android.api.commands.media.Upload;
import com.norrilia.android.api.commands.task.Add;
import com.norrilia.android.api.commands.task.Assign;
import com.norrilia.android.api.commands.task.Due;
import com.norrilia.android.api.commands.task.Importance;
import com.norrilia.android.api.commands.task.Media;
import com.norrilia.android.api.commands.task.Move;
import com.norrilia.android.api.commands.task.Name;
import com.norrilia.android.api.commands.task.Notes;
import com.norrilia.android.api.commands.task.RepeatReminder;
import com.norrilia.android.api.commands.task.Share;
import com.norrilia.android.api.commands.task.Status;
import com.norrilia.android.api.commands.task.UnShare;
import com.norrilia.android.api.commands.template.Customize;
import com.norrilia.android.api.commands.user.GoogleConnect;
import com.norrilia.android.api.commands.user.UpdateDelivery;
import com.norrilia.android.api.commands.user.UpdateField;
import com.norrilia.android.log.ChecklistLogger;

import java.util.Date;
import java.util.Map;

/**
 * Rebuilds a stored command from its class key. Every branch passes the same five persisted values
 * to the matching command's constructor.
 */
public class CommandFactory {
	/**
	 * Keys are matched case-sensitively with equals, so "Template.customize" must keep its
	 * lowercase c. A null key matches nothing and falls to the error branch.
	 */
	public static Command create(String commandClass, long id, long objectId, Date createDate, Date applyDate, Map<String, String> ext) throws IllegalArgumentException {
		Command result = null;
		if ("Task.Add".equals(commandClass)) {
			result = new Add(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Move".equals(commandClass)) {
			result = new Move(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Assign".equals(commandClass)) {
			result = new Assign(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Due".equals(commandClass)) {
			result = new Due(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Importance".equals(commandClass)) {
			result = new Importance(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Media".equals(commandClass)) {
			result = new Media(id, objectId, createDate, applyDate, ext);
		} else if ("Media.Upload".equals(commandClass)) {
			result = new Upload(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Name".equals(commandClass)) {
			result = new Name(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Notes".equals(commandClass)) {
			result = new Notes(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Reminder".equals(commandClass)) {
			result = new RepeatReminder(id, objectId, createDate, applyDate, ext);
		} else if ("Task.Share".equals(commandClass)) {
			result = new Share(id, objectId, createDate, applyDate, ext);
		} else if ("Task.UnShare".equals(commandClass)) {
			result = new UnShare(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Task.Status".equals(commandClass)) {
			result = new Status(id, objectId, createDate, applyDate, ext);
		}
  else if (Accept.CommandClass.equals(commandClass)) {
			result = new Accept(id, objectId, createDate, applyDate, ext);
		} 
  else if (Decline.CommandClass.equals(commandClass)) {
			result = new Decline(id, objectId, createDate, applyDate, ext);
		} 
  else if (Invite.CommandClass.equals(commandClass)) {
			result = new Invite(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Task.Assign".equals(commandClass)) {
			result = new Assign(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Template.customize".equals(commandClass)) {
			result = new Customize(id, objectId, createDate, applyDate, ext);
		} 
  else if ("User.UpdateField".equals(commandClass)) {
			result = new UpdateField(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Media.Delete".equals(commandClass)) {
			result = new Delete(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Media.Media".equals(commandClass)) {
			// Fully qualified because the simple name Media is already imported for the task
			// command.
			result = new com.norrilia.android.api.commands.media.Media(id, objectId, createDate, applyDate, ext);
		} 
  else if ("Media.List".equals(commandClass)) {
			result = new com.norrilia.android.api.commands.media.List(id, objectId, createDate, applyDate, ext);
		}
  else if (ListContacts.CommandClass.equals(commandClass)) {
			result = new ListContacts(id, objectId, createDate, applyDate, ext);
		}
  else if (UpdateDelivery.CommandClass.equals(commandClass)) {
			result = new UpdateDelivery(id, objectId, createDate, applyDate, ext);
		}
  else if (GoogleConnect.CommandClass.equals(commandClass)) {
			result = new GoogleConnect(id, objectId, createDate, applyDate, ext);
		}
  else {
  	ChecklistLogger.exception("CommandFactory:create:could not find command:" + commandClass + ":",
  			new Exception("CommandFactory:create:could not find command:" + commandClass + ":"));
  	throw (new IllegalArgumentException("CommandFactory:create:could not find command:" + commandClass + ":"));
  }
		
		return result;
	}
}
