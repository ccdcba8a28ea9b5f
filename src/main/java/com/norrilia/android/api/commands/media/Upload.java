/*
 * Uploads a file through API.uploadMedia, passing the filename and uri from ext and the
 * UploadAttachmentAsync task given to the first constructor. execute catches every exception,
 * prints its stack trace and returns false. On an OK response it keeps the body for getResult.
 */
package com.norrilia.android.api.commands.media;

import android.content.Context;

import com.norrilia.android.activities.TasksList;
import com.norrilia.android.api.API;
import com.norrilia.android.api.APIResponse;
import com.norrilia.android.api.ResponseCodes;
import com.norrilia.android.api.commands.Command;

import java.util.Date;
import java.util.Map;

public class Upload extends Command {

	private static final String METHOD = "upload";

	public static final String CommandClass = "Media.Upload";

	static final String URI = "uri";
	static final String FILENAME = "filename";
	static final String CAPTION = "caption";

	String result;
	/**
	 * Only the first constructor sets this field, so a command built with the second constructor
	 * passes null to uploadMedia.
	 */
	TasksList.UploadAttachmentAsync uploadAttachmentsAync;

	public Upload(String uri, String filename, String caption, TasksList.UploadAttachmentAsync uploadAttachmentsAync) {
		super(CommandClass);
		this.ext.put(URI, uri);
		this.ext.put(FILENAME, filename);
		this.ext.put(CAPTION, caption);
		this.uploadAttachmentsAync = uploadAttachmentsAync;
	}

	public Upload(long id, long objectId, Date createdAt, Date processedAt, Map<String, String> ext) {
		super(CommandClass, id, objectId, createdAt, processedAt, ext);
	}

	@Override
	public boolean execute(Context context) {

		API api = new API(context);
		APIResponse response = null;

		try {
			// 1000 * 60 = 60000 is passed as the third argument, the timeout. The caption is kept in ext but
			// is not passed here.
			response = api.uploadMedia(ext.get(FILENAME), ext.get(URI), 1000 * 60, uploadAttachmentsAync);
		} catch (Exception e) {
			e.printStackTrace();
		}


		// A failed call (response null) and a non-OK code both return false and leave result
		// unchanged.
		if (response != null && response.getCode() == ResponseCodes.OK.getCode()) {
			this.result = response.getBody();
			return true;
		}

		return false;
	}
	
	public String getResult(){
		return this.result;
	}

}
