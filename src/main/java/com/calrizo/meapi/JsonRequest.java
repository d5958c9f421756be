/*
 * Sends one JSON request over HTTP or HTTPS and turns the reply into a status code and body text,
 * then into a Gson-mapped JsonResponse subtype. Subclasses set url, method and body in their
 * constructors. getResponse(Type) calls getHttpResponse, which opens the connection, writes the
 * body and reads the first body line, logging through hideApiKey when PublicDefines enables it.
 * The read timeout is static state in PublicDefines: a value set before a call is used by that
 * call, and a normal return resets it to 30000 ms.
 */
package com.calrizo.meapi;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class JsonRequest {
	
	private String url;
	private String method;
	private String jsonData;
	
	/**
	 * Gson instances are thread-safe, so this one static instance serves every request for both
	 * serializing and parsing.
	 */
	public final static Gson gson = new Gson();

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMethod() {
		return this.method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getJsonData() {
		return this.jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
	
	/**
	 * The map is serialized at once, so later changes to it do not reach the body; a one-entry map
	 * of api_key to k becomes {"api_key":"k"}.
	 */
	public void setJsonData(Map json) {
		this.jsonData = gson.toJson(json);
	}
	
	// Strips the api key (and the 21 characters after its name) plus sensitive field names before logging
	private String hideApiKey(String url){
		String returnVal = url;
		try {
			// A name at index 0 is treated like a missing one. For a name found at index 30, end
			// is 30+7+21=58; a string too short for that throws inside the try, and the input is
			// returned after the stack trace is printed.
			if ( url.indexOf("api_key")> 0  ) {
				int start = url.indexOf("api_key");
				int end = start + "api_key".length()+21;
				String apiKey = url.substring(start, end);
				returnVal = url.replace(apiKey, "");
			} else {
				returnVal = url;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A null input makes indexOf throw above, so returnVal is still null here and null is
		// returned.
		if ( returnVal != null ) {
			returnVal = returnVal.replace("password", "").replace("authentication_token", "");
		}
		
		return returnVal;
	}
	
	public HttpResponse getHttpResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		
		URL url = new URL(this.url);
		
		int responseCode;
		String response;
		
		// Check if using http or https
		if (this.url.startsWith("https")) {
			// URLs containing login past their first character are not logged.
			if(this.url.indexOf("login") <= 0 && PublicDefines.isEnableLog()) System.out.println("Sending " + hideApiKey(this.url));
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			
			conn.setRequestMethod(this.method);
			conn.addRequestProperty("Content-Type", "application/json");
			
		    conn.setConnectTimeout(15000);
		    conn.setReadTimeout(PublicDefines.getHttpTimeout());
		    
		    // A body is sent only for methods other than GET and DELETE that have non-null
		    // jsonData; finally closes the stream even if the write fails.
		    if (!this.method.equalsIgnoreCase("GET") 
		    		&& !this.method.equalsIgnoreCase("DELETE") 
		    		&& ((this.jsonData != null) || (this.jsonData == ""))) {
		    	
		    	conn.setDoOutput(true);
			    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			    if(PublicDefines.isEnableLog()) System.out.println("JSON DATA: " + hideApiKey(jsonData));
			    try {
			    	out.write(this.jsonData.getBytes("UTF-8"));
			    	out.flush();
			    } finally {
			    	out.close();
			    }
		    } 
		    
		    try {
		    	responseCode = conn.getResponseCode();
		    	if(PublicDefines.isEnableLog()) System.out.println("Response code: " + responseCode);
		    	// Codes 1 to 399 read the normal stream; anything else, including -1 for a reply
		    	// that is not valid HTTP, reads the error stream and leaves response null if there
		    	// is none. Only the first body line is kept.
		    	if ( responseCode > 0 && responseCode < 400 ) {
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream(), 20480)));
		    		response = reader.readLine();
			    	if(PublicDefines.isEnableLog()) System.out.println("Execute succeed result: " + hideApiKey(response));
		    		
				} else {
					BufferedReader reader = conn.getErrorStream() == null ? null : new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream())));
					response = reader == null ? null : reader.readLine();
					if(PublicDefines.isEnableLog()) System.out.println("Execute failed result: " + hideApiKey(response));
				}
		    } catch (IOException e) {
		    	// When the status cannot be read normally, it is taken from the status field of
		    	// the JSON error body; without one, the exception goes on to the caller.
		    	e.printStackTrace();
		    	if (conn.getErrorStream() == null) throw e;
		    	
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream())));
				response = reader.readLine();
				if(PublicDefines.isEnableLog()) System.out.println("Execute failed result: " + hideApiKey(response));

				Gson gson = new Gson();
		    	JsonResponse jsonRes = null;
		    	try {
		    		// A null or non-JSON body leaves jsonRes null and the IOException is rethrown;
		    		// {"status":401} gives 401, and a body without status gives 0.
		    		jsonRes = gson.fromJson(response, JsonResponse.class);
		    	} catch (JsonSyntaxException ex) {
		    	}
		    	if (jsonRes == null) throw e;
				responseCode = jsonRes.getStatus();
		    }
		    conn.disconnect();
			
		} else {
			// Mirrors the HTTPS branch step for step, except that the URL is logged even when it
			// contains login.
			if(PublicDefines.isEnableLog()) System.out.println("Sending " + hideApiKey(this.url));
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			conn.setRequestMethod(this.method);
			conn.addRequestProperty("Content-Type", "application/json");

		    conn.setConnectTimeout(15000);
		    conn.setReadTimeout(PublicDefines.getHttpTimeout());

		    if (!this.method.equalsIgnoreCase("GET") 
		    		&& !this.method.equalsIgnoreCase("DELETE") 
		    		&& ((this.jsonData != null) || (this.jsonData == ""))) {
				conn.setDoOutput(true);
			    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			    if(PublicDefines.isEnableLog()) System.out.println("JSON DATA: " + hideApiKey(jsonData));
			    try {
			    	out.write(this.jsonData.getBytes("UTF-8"));
			    	out.flush();
			    } finally {
			    	out.close();
			    }
		    }
		    
		    try {
		    	responseCode = conn.getResponseCode();
		    	if(PublicDefines.isEnableLog()) System.out.println("Response code: " + responseCode);
		    	if ( responseCode > 0 && responseCode < 400 ) {
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream(), 20480)));
		    		response = reader.readLine();
			    	if(PublicDefines.isEnableLog()) System.out.println("Execute succeed result: " + hideApiKey(response));
		    		
				} else {
					BufferedReader reader = conn.getErrorStream() == null ? null : new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream())));
					response = reader == null ? null : reader.readLine();
					if(PublicDefines.isEnableLog()) System.out.println("Execute failed result: " + hideApiKey(response));
				}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	if (conn.getErrorStream() == null) throw e;
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream())));
				response = reader.readLine();
				if(PublicDefines.isEnableLog()) System.out.println("Execute failed result: " + hideApiKey(response));

				Gson gson = new Gson();
		    	JsonResponse jsonRes = null;
		    	try {
		    		jsonRes = gson.fromJson(response, JsonResponse.class);
		    	} catch (JsonSyntaxException ex) {
		    	}
		    	if (jsonRes == null) throw e;
				responseCode = jsonRes.getStatus();
		    }
		    conn.disconnect();
		}

		// reset the read timeout to 30 seconds
		PublicDefines.setHttpTimeout(30000);
		HttpResponse result = new HttpResponse(responseCode,response);
		
		return result;
	}

	public JsonResponse getResponse(Type type) throws SocketTimeoutException, MalformedURLException, IOException {
		JsonResponse res = null;
		
		HttpResponse httpRes = getHttpResponse();
		
		// The parsed status comes from the body's status field, not from the HTTP code; an
		// unparseable body is logged and yields null.
		if (httpRes.getResponseCode() > 0) {
			try {
				res = gson.fromJson(httpRes.getResponse(), type);
			} catch (JsonSyntaxException ex) {
				System.out.println("com.google.gson.JsonSyntaxException   --------- Can't pass Json response.");
				ex.printStackTrace();
			}
			
		} else {
			// Codes of zero or below become a plain JsonResponse with the code as status and the
			// raw body as message.
			res = new JsonResponse();
			res.setStatus(httpRes.getResponseCode());
			res.setMessage(httpRes.getResponse());
		}
		
		return  res;
	}
}
