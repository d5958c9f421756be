/*
 * Builds a POST to the upload-token path under PublicDefines.SERVER_URL, with the body {"api_key":
 * key}.
 */
package com.calrizo.meapi.user;

import com.calrizo.meapi.JsonRequest;
import com.calrizo.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class UploadTokenRequest extends JsonRequest {
	private String UPLOAD_TOKEN_URI = "/users/upload_token.json";
	private String UPLOAD_TOKEN_PARAM_API_KEY = "api_key";
	
	public UploadTokenRequest ( String apiKey ) {
		Map<String, String> json = new HashMap<String, String>();
		json.put(this.UPLOAD_TOKEN_PARAM_API_KEY, apiKey);
		
		this.setUrl(PublicDefines.SERVER_URL + this.UPLOAD_TOKEN_URI);
		this.setMethod("POST");
		this.setJsonData(json);
	}
	
	public UploadTokenResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		// Gson builds the class passed here, so a parsed reply can be cast back to it.
		return (UploadTokenResponse) getResponse(UploadTokenResponse.class);
	}
}
