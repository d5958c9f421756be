/*
 * Holds the upload token and its expiry from the reply. If Gson cannot read expire_at as a Date,
 * the whole parse fails and getResponse returns null.
 */
package com.calrizo.meapi.user;

import java.util.Date;

public class UploadTokenResponseData {
	private String upload_token;
	private Date expire_at;
	
	public String getUpload_token() {
		return upload_token;
	}
	
	public void setUpload_token(String upload_token) {
		this.upload_token = upload_token;
	}
	
	public Date getExpire_at() {
		return expire_at;
	}
	
	public void setExpire_at(Date expire_at) {
		this.expire_at = expire_at;
	}
}
