/*
 * Plain data holder for a failure: an int code, which is 0 until set, and a message, which is null
 * until set.
 */
package com.bradetra.anjia.model;

/**
 * A failed reply: the server's "error" object (code, msg) or a local failure code.
 */
public class ErrorModel {
	private int code;
	private String msg;

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public String getMsg() { return msg; }
	public void setMsg(String msg) { this.msg = msg; }
}
