/*
 * Keeps task attachments consistent across MediaDAO, each task's comma-separated media id list in
 * TaskDAO, and the server. remove and uploadMedia change the database first, then queue a
 * task.Media command, and for removal a Delete command, on SyncManager. The Ext methods only store
 * changes that came from the server. loadLocally runs a media command and parses its result rather
 * than reading the database.
 */
package com.norrilia.android.controllers;

import android.content.Context;
import android.net.Uri;

import com.norrilia.android.DAO.MediaDAO;
import com.norrilia.android.DAO.TaskDAO;
import com.norrilia.android.activities.TasksList;
import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.media.Delete;
import com.norrilia.android.api.commands.media.Upload;
import com.norrilia.android.api.parsers.MediaParser;
import com.norrilia.android.models.Media;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

import java.io.File;

public class MediaController {
	Context context;
	MediaDAO mediaDAO;
	SyncManager syncManager;
	TaskDAO taskDAO;

	public MediaController(Context context) {
		super();
		this.context = context;
		this.mediaDAO = new MediaDAO(context);
		this.syncManager = new SyncManager(context);
		this.taskDAO = new TaskDAO(context);
	}

	public Media getById(long id) {
		return mediaDAO.load(id);
	}

	public Media getByExtId(String extId) {
		return mediaDAO.loadExt(extId);
	}

	/**
	 * Delegates straight to loadLocally.
	 */
	public Media getOrLoadLocally(Media media) {
		return loadLocally(media);
	}

	private boolean isFileExists(String filePath) {
		File fil = new File(filePath);
		return fil.exists();
	}

	/**
	 * Only the argument's extId is used. Returns null on a failed or throwing command, a parse
	 * error, or a parsed media with an empty access URL.
	 */
	public Media loadLocally(Media media) {
		com.norrilia.android.api.commands.media.Media cmd = new com.norrilia.android.api.commands.media.Media(
				media.getExtId());
		try {
			boolean bRes = cmd.execute(context);
			if (bRes == false)
				return null;
		} catch (Exception e) {
			return null;
		}
		MediaParser mediaParser = new MediaParser();
		try {
			media = mediaParser.parseMedia(cmd.getResult());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (StringUtils.isEmpty(media.getAccessURL()))
			media = null;
		return media;
	}

	public boolean remove(Task task, long attachmentId) {
		Media media = this.mediaDAO.load(attachmentId);
		boolean removed = false;
		if (media != null) {
			TaskDAO taskDAO = new TaskDAO(this.context);
			// The task is reloaded from the database so that its media id list is the stored one,
			// not the caller's copy.
			task = taskDAO.load(task.getId());
			if (task != null) {
				// mark the media to be removed
				if (!StringUtils.isEmpty(media.getExtId())) {
					task.getMediaIds().remove(media.getExtId());
				}
				String newIds = task.getCommaSeparatedMediaIds();
				removed = taskDAO.updateMedias(task.getId(), newIds);
				// The local media is deleted and the server commands are queued only when the
				// task's media column update succeeds.
				if (removed) {
					// delete local media
					this.mediaDAO.delete(attachmentId);

					// update remote
					Command cmd = new com.norrilia.android.api.commands.task.Media(
							task.getId(), newIds);
					this.syncManager.add(cmd);

					// Delete is queued after the task.Media update, and only for media the server
					// knows by an external id.
					if (!StringUtils.isEmpty(media.getExtId())) {
						cmd = new Delete(media.getExtId());
						this.syncManager.add(cmd);
					}
				}
			}
		}
		return removed;
	}

	/**
	 * Returns true even when no local media has this external id.
	 */
	public boolean removeExt(String mediaId) {
		Media media = this.mediaDAO.loadExt(mediaId);

		if (media != null) {
			this.mediaDAO.delete(media.getId());
		}
		return true;
	}

	/**
	 * Upload the media to the server, mark the upload in the database
	 * and call the webservice to also link the media to the same task
	 * 
	 * @return the stored media, or null on failure
	 */
	public Media uploadMedia(TasksList.UploadAttachmentAsync uploadAttachmentsAync,
			String mediaFileName, long task_id) {
		// Takes the last path segment of the given path or URI, so ".../images/photo.jpg" gives
		// "photo.jpg". A null result stops the upload.
		String fileName = getFilename(mediaFileName);
		Task task = this.taskDAO.load(task_id);
		Media nmedia = null;
		if (fileName != null && task != null) {
			Upload upload = new Upload(mediaFileName, fileName, null,
					uploadAttachmentsAync);
			boolean res = upload.execute(this.context);
			if (res) {
				MediaParser mediaParser = new MediaParser();
				Media media;
				try {
					media = mediaParser.parseMedia(upload.getResult());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				media = this.mediaDAO.insert(media);
				// An id of 0 is treated as not stored. In that case null is returned even though
				// the upload itself succeeded.
				if (media.getId() != 0) {
					// The new external id is appended to the task's list, and the whole
					// comma-separated list is written locally and then sent to the server.
					task.getMediaIds().add(media.getExtId());
					res = this.taskDAO.updateMedias(task.getId(),
							task.getCommaSeparatedMediaIds());
					if (res) {
						nmedia = media;
						// make sure to notify the server as well it has an
						// media
						com.norrilia.android.api.commands.task.Media cmd = new com.norrilia.android.api.commands.task.Media(
								task.getId(), task.getCommaSeparatedMediaIds());
						this.syncManager.add(cmd);
					}
				}
			}
		}
		return nmedia;
	}

	public boolean uploadMediaExt(String extId, String filename, int size,
			String caption) {
		Media media = new Media();
		media.setExtId(extId);
		media.setFilename(filename);
		media.setSize(size);
		media.setCaption(caption);
		media = this.mediaDAO.insert(media);

		return (media != null);
	}

	/**
	 * Re-upload the media: if it already exists locally, need to update the
	 * local entry, otherwise recreate it
	 */
	public boolean reUploadMediaExt(String extId, String filename, int size,
			String caption) {
		// Looks up an existing entry by external id so that a re-upload updates it instead of
		// adding a duplicate row.
		Media media = this.mediaDAO.loadExt(extId);
		if (media == null)
			media = new Media();

		media.setExtId(extId);
		media.setFilename(filename);
		media.setSize(size);
		media.setCaption(caption);
		boolean res;
		// An id of 0 marks media not yet in the database, so it is inserted; otherwise the loaded
		// row is updated.
		if (media.getId() == 0) {
			media = this.mediaDAO.insert(media);
			res = (media != null);
		} else {
			res = this.mediaDAO.update(media);
		}
		return res;
	}

	private String getFilename(String mediaURI) {
		Uri uri = Uri.parse(mediaURI);
		return uri.getLastPathSegment();
	}
}
