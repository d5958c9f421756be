/*
 * Reply to a token request; Gson fills data from the JSON object named data.
 */
package com.calrizo.meapi.user;

import com.calrizo.meapi.JsonResponse;

public class UploadTokenResponse extends JsonResponse {
	private UploadTokenResponseData data;

	public UploadTokenResponseData getData() {
		return data;
	}

	public void setData(UploadTokenResponseData data) {
		this.data = data;
	}
	
}
