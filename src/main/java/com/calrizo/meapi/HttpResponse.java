/*
 * Carries the status code and first body line that JsonRequest.getHttpResponse read from one
 * exchange; the body text is null when no body stream was available.
 */
package com.calrizo.meapi;

public class HttpResponse {

	private Exception exception;
	private int httpResponseCode;
	private String httpResponse;

	public HttpResponse (int httpResponseCode, String httpResponse) {
		this.httpResponseCode = httpResponseCode;
		this.httpResponse = httpResponse;
	}
	
	public int getResponseCode() {
		return httpResponseCode;
	}
	
	public String getResponse() {
		return httpResponse;
	}
	
	public Exception getException() {
		return exception;
	}
}
