/*
 * Reply to a token reset; Gson fills data from the JSON object named data.
 */
package com.calrizo.meapi.user;

import com.calrizo.meapi.JsonResponse;

public class ResetUploadTokenResponse extends JsonResponse {
	private ResetUploadTokenResponseData data;

	public ResetUploadTokenResponseData getData() {
		return data;
	}

	public void setData(ResetUploadTokenResponseData data) {
		this.data = data;
	}
	
	
}
