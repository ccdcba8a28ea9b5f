/*
 * Reads a token response JSON with five required fields into a new Token, and rethrows any parse
 * failure with a prefixed message.
 */
package com.norrilia.android.api.parsers;

import com.norrilia.android.models.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParserJson extends JsonParser {

	private String json;
	
	public TokenParserJson(String json) {
		this.json = json;
	}
	
	/**
	 * Returns a fresh Token on every call. A malformed string or any missing field becomes an
	 * Exception whose message starts with "Could not parse Token:".
	 */
	public Token parse() throws Exception {
		
		Token token = new Token();
		try {
	        JSONObject jAuthResponse = new JSONObject(json);           
	        parseJson(token, jAuthResponse);
	            
		} catch (Exception e) {
			throw new Exception("Could not parse Token:" +e.getMessage());
		} 
		
		return token;
	}

	private void parseJson(Token token, JSONObject jTokenResponse)
			throws JSONException {
		
		
		final String TAG_TOKEN = "access_token";
		final String TAG_REFRESH_TOKEN = "refresh_token";
		final String TAG_TOKEN_TYPE = "token_type";
		final String TAG_EXPIRES_IN ="expires_in";
		final String TAG_SCOPE = "scope";
		
		// All five reads come before any setter, and every one of them is required: getString or
		// getLong throws on a missing key, so the failure happens before the Token is filled in.
		String accessToken = jTokenResponse.getString(TAG_TOKEN);
		String refreshToken = jTokenResponse.getString(TAG_REFRESH_TOKEN);
		String tokenType = jTokenResponse.getString(TAG_TOKEN_TYPE);
		Long expiresIn = jTokenResponse.getLong(TAG_EXPIRES_IN);
		String scope = jTokenResponse.getString(TAG_SCOPE);
	    
		token.setAccessToken(accessToken);
		token.setRefreshToken(refreshToken);
		token.setTokenType(tokenType);
		token.setExpiresIn(expiresIn);
		token.setScope(scope);
		
	}

}
