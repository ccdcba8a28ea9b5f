/*
 * Persists commands through CommandDAO and replays them in the order getNextCommand yields. play
 * marks each command processed after running it, stops with false on BadCredentials or
 * IOException, and logs other exceptions and continues.
 */
package com.norrilia.android.api;

import android.content.Context;

import com.norrilia.android.DAO.CommandDAO;
import com.norrilia.android.api.commands.BadCredentials;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.log.ChecklistLogger;

import java.io.IOException;
import java.util.Date;

public class SyncQueue {

	Context context;
	CommandDAO commandDAO;
	
	public SyncQueue(Context aContext) {
		context = aContext;
		commandDAO = new CommandDAO(context);
	}
	
	// Process all commands in the queue
	public boolean play() {
		
		Command command = commandDAO.getNextCommand();
		
		while(command != null) {

			// A command whose getCommand is null is marked processed without being run.
			if (command.getCommand() != null) {
				try {
					command.execute(context);
				} catch (BadCredentials badCredentials) {
					// Returning here skips setProcessed, so this command is not marked processed.
					return false;
				} catch (IOException e) {
					return false;
				} catch (Exception e) {
					ChecklistLogger.exception("SyncQueue.play.execute", e);
				}
			}

			// A failure to mark the command is only logged, and the loop then asks for the next
			// command.
			try {
				commandDAO.setProcessed(command.getId(),new Date());
			} catch (Exception e) {
				ChecklistLogger.exception("SyncQueue.play.processed", e);
			}
			command = commandDAO.getNextCommand();
		}
		return true;
	}
	
	public Command add(Command command) {
		return commandDAO.insert(command);
	}
}
