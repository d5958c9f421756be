/*
 * Common reply fields that Gson fills from same-named JSON keys; isSucceed is true only when the
 * body's status is exactly 200.
 */
package com.calrizo.meapi;

public class JsonResponse {
	private int status;
	private int code;
	private String message;
	private String more_info;
	
	public int getStatus() {
		return status;
	}
	
	public boolean isSucceed() {
		return status == 200;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	public String getMoreInfo() {
		return this.more_info;
	}
	
	public void setStatus(int statusCode) {
		status = statusCode;
	}
	
	public void setMessage(String msg) {
		message = msg;
	}
}
