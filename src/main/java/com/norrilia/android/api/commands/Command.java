/*
 * Base of every server operation. One constructor makes a fresh command stamped now; the other
 * rebuilds a queued one from its stored id, dates and ext. Subclasses implement execute and may
 * signal BadCredentials or IOException. objectId and ext are the only subclass data that survive a
 * replay.
 */
package com.norrilia.android.api.commands;

import android.content.Context;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One server operation. Commands can be queued: CommandDAO stores the class key, objectId, the
 * created and processed dates and the ext map, and CommandFactory rebuilds the command from them.
 * Everything a command needs when it is replayed must therefore be in objectId or ext.
 */
public abstract class Command {

	/**
	 * 0 for a new command until setId assigns one.
	 */
	private long id;
	private String command;
	private Date created;
	/**
	 * null for a new command; only the rebuild constructor sets it.
	 */
	private Date processed;

	/**
	 * Protected so subclasses can fill them before the command is queued; replay restores only
	 * these two.
	 */
	protected long objectId;
	protected Map<String, String> ext;

	/**
	 * A new command: created now, not processed, with an empty ext map.
	 */
	protected Command(String commandClass) {
		this.command = commandClass;
		this.created = new Date();
		this.ext = new HashMap<String, String>();
	}

	/**
	 * A command rebuilt from the queue.
	 */
	protected Command(String commandClass, long id, long objectId, Date created, Date processed, Map<String, String> ext) {
		this.command = commandClass;
		this.id = id;
		this.objectId = objectId;
		this.created = created;
		this.processed = processed;
		// A null ext from storage becomes an empty map, so subclasses can read from it without a
		// null check.
		this.ext = (ext == null) ? new HashMap<String, String>() : ext;
	}

	/**
	 * Sends the command. Returns true when the server accepted it.
	 */
	public abstract boolean execute(Context context) throws BadCredentials, IOException;

	/**
	 * A missing value is sent as an empty string.
	 */
	protected String getRemovedNull(String value) {
		// Example: a null note is sent as "".
		return value == null ? "" : value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getObjectId() {
		return objectId;
	}

	/**
	 * The class key, e.g. "Task.Add", that CommandFactory uses to rebuild the command.
	 */
	public String getCommand() {
		return command;
	}

	public Date getCreated() {
		return created;
	}

	public Date getProcessed() {
		return processed;
	}

	public Map<String, String> getExt() {
		return ext;
	}

	@Override
	public String toString() {
		return "Command{" +
				"command='" + command + '\'' +
				", id=" + id +
				", objectId=" + objectId +
				", created=" + created +
				", processed=" + processed +
				", ext=" + ext +
				'}';
	}
}
