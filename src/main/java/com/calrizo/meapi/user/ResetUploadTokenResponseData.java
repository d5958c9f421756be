/*
 * Reset payload; query_message is bound from the same-named JSON key.
 */
package com.calrizo.meapi.user;

public class ResetUploadTokenResponseData {
	private String query_message;

	public String getQuery_message() {
		return query_message;
	}

	public void setQuery_message(String query_message) {
		this.query_message = query_message;
	}
}
