/*
 * Serializable holder for the user as the login reply carries it. The lower-case and underscored
 * field names match the reply's JSON keys, so renaming a field breaks the mapping to the reply.
 * UserRecord stores this object as Gson JSON. clearAll sets every field back to null, which leaves
 * the object in the same state as a newly created one.
 */
package com.bradetra.anjia.model;

import java.io.Serializable;

/**
 * The user as the login reply's "result" carries it; the field names are its JSON keys.
 */
public class UserModel implements Serializable {
	/**
	 * Every field is a String with no default, so a key missing from the JSON reads as null, not
	 * as an empty string.
	 */
	private String token;
	private String fdntoken;
	private String connectphone;
	private String user_name;
	private String mobile;
	private String nickname;
	private String avatar;
	private String realname;
	private String gender;
	private String residecity;
	private String cityid;
	private String carnum;
	private String model;
	private String id;

	/**
	 * The accessors follow the JSON names, underscores included, as in getUser_name.
	 */
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public String getFdntoken() { return fdntoken; }
	public void setFdntoken(String fdntoken) { this.fdntoken = fdntoken; }
	public String getConnectphone() { return connectphone; }
	public void setConnectphone(String connectphone) { this.connectphone = connectphone; }
	public String getUser_name() { return user_name; }
	public void setUser_name(String user_name) { this.user_name = user_name; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public String getRealname() { return realname; }
	public void setRealname(String realname) { this.realname = realname; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getResidecity() { return residecity; }
	public void setResidecity(String residecity) { this.residecity = residecity; }
	public String getCityid() { return cityid; }
	public void setCityid(String cityid) { this.cityid = cityid; }
	public String getCarnum() { return carnum; }
	public void setCarnum(String carnum) { this.carnum = carnum; }
	public String getModel() { return model; }
	public void setModel(String model) { this.model = model; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }

	/**
	 * Nulls all fourteen fields through two chained assignments. Any field added to the class must
	 * be listed here as well, or it will survive the clear.
	 */
	public void clearAll() {
		token = fdntoken = connectphone = user_name = mobile = nickname = avatar = null;
		realname = gender = residecity = cityid = carnum = model = id = null;
	}
}
