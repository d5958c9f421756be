/*
 * Static entry points, each of which builds a request from an API key and sends it at once. The
 * calling thread blocks until the reply is parsed. The thrown exceptions are those of
 * JsonRequest.getResponse.
 */
package com.calrizo.meapi;

import com.calrizo.meapi.user.ResetUploadTokenRequest;
import com.calrizo.meapi.user.ResetUploadTokenResponse;
import com.calrizo.meapi.user.UploadTokenRequest;
import com.calrizo.meapi.user.UploadTokenResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class User {

	public static UploadTokenResponse getUserUploadToken ( String apiKey ) throws MalformedURLException, SocketTimeoutException, IOException {
		return new UploadTokenRequest(apiKey).getResponse();
	}
	
	public static ResetUploadTokenResponse resetUserUploadToken ( String apiKey ) throws MalformedURLException, SocketTimeoutException, IOException {
		return new ResetUploadTokenRequest(apiKey).getResponse();
	}
	
}
