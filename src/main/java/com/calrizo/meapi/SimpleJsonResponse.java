/*
 * Reply whose data field is a plain string, returned by getResponseMessage.
 */
package com.calrizo.meapi;

public class SimpleJsonResponse extends JsonResponse {
	public String data;
	
	public String getResponseMessage() {
		return data;
	}
}
