package com.bradetra.anjia.http;

/**
 * 
 * @ClassName: ErrorConstants
 * @Description: 错误代码常亮
 * 
 */
public interface ErrorConstants {
	/**
	 * 没有返回数据
	 */
	public final static String JSONException_MSG = "数据异常,请稍后重试!";  //没有返回数据

	/**
	 * This value equals the server code 100 that triggers the no_login broadcast.
	 */
	public final static int JSONException = 100;
}
