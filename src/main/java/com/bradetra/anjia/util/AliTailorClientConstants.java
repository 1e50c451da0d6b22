/*
 * Gathers endpoint URLs, storage paths, broadcast action names, activity request codes and
 * network-type codes. Classes such as CheckLogin and ConfigCache implement this interface to use
 * them unqualified. Every storage path hangs off FILE_PATH, and every server endpoint is
 * SERVER_URL followed by an action name.
 */
package com.bradetra.anjia.util;

import android.os.Environment;

public interface AliTailorClientConstants {
	/**
	 * Written out in full rather than built from SERVER_URL, so a change to the server base must
	 * be made here as well.
	 */
	public static final String VINURL = "http://203.0.113.10/ajwebsite/index.php/api/user/searchfromliyang";
	/**
	 * Evaluated once when the interface is initialized, so FILE_PATH, FILE_CACHE and IMAGE_CACHE
	 * stay fixed to the external storage root seen at that moment.
	 */
	public static final String SD_PATH = Environment
			.getExternalStorageDirectory().toString();
	public static final String PACKAGE_NAME = "com.bradetra.anjia";
	public static final String ALITAIL_FOLDER = "ANjia";
	public static final String FILE_PATH = SD_PATH + "/" + PACKAGE_NAME;
	public static final String FILE_CACHE = FILE_PATH + "/dataCache";
	/**
	 * Unlike FILE_CACHE, this path ends with a slash, so a file name is appended directly with no
	 * separator.
	 */
	public static final String IMAGE_CACHE = FILE_PATH + "/imgCache/";
	public static final String UPLOADIMG = "http://imgs-sandbox.intsig.net/icr/recognize_vehicle_license?encoding=utf8";
	public static final String COTTE_URL = "";
	/**
	 * Receivers match broadcasts on the exact action text, so these strings must stay identical to
	 * the ones senders and receivers use.
	 */
	public static final String DESTROY_ACTION = "com.anjia.destroy";
	public static final String STARTTTS = "com.anjia.tts";
	public static final String STARTFREE = "com.anjia.freenet";
	/**
	 * 相机拍照
	 */
	public static final int CAMERA_WITH_DATA = 3023;
	/**
	 * 相机缩放
	 */
	public static final int CAMERA_WITH_DATA_ZOOM = 3025;
	/**
	 * 系统相册
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * 网络状态
	 */
	public static final int NETWORK_NONE = 1;
	/**
	 * ConfigCache compares Utils.checkNetworkInfo with NETWORK_WIFI and NETWORK_MOBILE to pick a
	 * cache lifetime.
	 */
	public static final int NETWORK_WIFI = 2;
	public static final int NETWORK_MOBILE = 3;
	/**
	 * 快递驾驶证信息
	 */
	public static final String CXDEINFOSERVICE = "http://203.0.113.20:8088/webService/CXDeInfoService.asmx";

	/**
	 * 安家服务器无线网连接接口地址
	 */
	public static final String SERVER_URL = "http://203.0.113.10/ajwebsite/index.php/api/user/";
	/**
	 * 登录
	 */
	public static final String LOGIN = SERVER_URL + "login";
	/**
	 * 得到验证码
	 */
	public static final String GET_CODE = SERVER_URL + "getCaptcha";
	/**
	 * 注册
	 */
	public static final String REGISTER = SERVER_URL + "register";
	/**
	 * 提交vin和里程数
	 */
	public static final String COMMITVIN = SERVER_URL + "submitcarinfo";
	/**
	 * 绑定vip
	 */
	public static final String BINDVIP = SERVER_URL + "bindvip";
	/**
	 * 完善用户信息
	 */
	public static final String UPDATE = SERVER_URL + "updateuserinfo";
	/**
	 * 企业级省市编码获取
	 */
	public static final String GETPROVINCE = SERVER_URL + "getprovincecity";
	/**
	 * 企业级商家信息
	 */
	public static final String GETFREETOKEN = SERVER_URL + "getfdntoken";
	/**
	 * 企业级点击按钮
	 */
	public static final String FREENET = SERVER_URL + "mobileorder";
	/**
	 * 修改密码
	 */
	public static final String UPDATEPWD = SERVER_URL + "uppassword";

	/**
	 * 默认提示
	 */
	public static final String TISHI = "电话号码不能为空 请重新说出联系人名字";
}
