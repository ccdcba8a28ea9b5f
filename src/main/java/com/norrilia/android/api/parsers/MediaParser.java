/*
 * Reads media JSON with Jackson and wraps each MediaJSON in a Media model, either as a whole
 * MediasJSON list or as a single item. Both methods rethrow any failure as a plain Exception
 * carrying the cause's message.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.api.parsers.models.MediaJSON;
import com.norrilia.android.api.parsers.models.MediasJSON;
import com.norrilia.android.models.Media;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class MediaParser extends JsonParser {

	public List<Media> parseMedias(String json) throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();    
			TypeReference<MediasJSON> typeRef = new TypeReference<MediasJSON>(){};
			MediasJSON jMedias = mapper.readValue(json, typeRef); 
			List<Media> result = new ArrayList<Media>();
			// A JSON null document makes Jackson return null, which gives an empty list here.
			if (jMedias != null) {
				for (MediaJSON jMedia : jMedias.getMedias()) {
					Media media = new Media(jMedia);
					result.add(media);
				}
			}
			return result;
		} catch (Exception e) {
			throw new Exception("Could not parse Medias:" + e.getMessage());
		}
	}

	public Media parseMedia(String json)  throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();    
			TypeReference<MediaJSON> typeRef = new TypeReference<MediaJSON>(){};
			MediaJSON jMedia = mapper.readValue(json, typeRef); 
			// A JSON null document returns null rather than a Media.
			return jMedia == null ? null : new Media(jMedia);
		} catch (Exception e) {
			throw new Exception("Could not parse Medias:" + e.getMessage());
		}
	}

}
