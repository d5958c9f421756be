/*
 * Builds a PUT to the reset-upload-token path under PublicDefines.SERVER_URL, with the body
 * {"api_key": key}.
 */
package com.calrizo.meapi.user;

import com.calrizo.meapi.JsonRequest;
import com.calrizo.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ResetUploadTokenRequest extends JsonRequest {
	private String RESET_UPLOAD_TOKEN_URI = "/users/reset_upload_token.json";
	private String RESET_UPLOAD_TOKEN_PARAM_API_KEY = "api_key";
	
	public ResetUploadTokenRequest ( String apiKey ) {
		Map<String, String> json = new HashMap<String, String>();
		json.put(this.RESET_UPLOAD_TOKEN_PARAM_API_KEY, apiKey);
		
		this.setUrl(PublicDefines.SERVER_URL + this.RESET_UPLOAD_TOKEN_URI);
		this.setMethod("PUT");
		this.setJsonData(json);
	}
	
	public ResetUploadTokenResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		// Gson builds an instance of the class passed here, so a parsed reply can be cast back to
		// it.
		return (ResetUploadTokenResponse) getResponse(ResetUploadTokenResponse.class);
	}
}
