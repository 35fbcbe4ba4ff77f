package com.calmebex.openapi.sdk.http;

/**
 * 接口请求结果: the HTTP status code, the body read as text, and the log id of the requests that
 * carry one.
 */
public class Response {
	private int statusCode;
	private String message;
	private String logId;

	public Response(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
