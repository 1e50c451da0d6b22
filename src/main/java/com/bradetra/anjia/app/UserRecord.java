/*
 * Keeps the signed-in user's login name, password and server user record in the private
 * "user_record" preferences file. load builds a record from the three stored strings, decoding the
 * user record from Gson JSON, and save writes all three back in one blocking commit. After load or
 * setUser the user field is never null, since a null user is replaced by an empty UserModel.
 */
package com.bradetra.anjia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.bradetra.anjia.model.UserModel;

/**
 * The signed-in user: the login name, the password kept for silent re-login, and the user record
 * the server returned. Saved in the app's preferences.
 */
public class UserRecord {
	private static final String PREFS = "user_record";
	private String userName = "";
	private String pwd = "";
	private UserModel user = new UserModel();

	public static UserRecord load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		UserRecord record = new UserRecord();
		record.userName = prefs.getString("userName", "");
		record.pwd = prefs.getString("pwd", "");
		// A missing "user" key reads as "{}", which Gson turns into a UserModel with every field
		// null.
		UserModel user = new Gson().fromJson(prefs.getString("user", "{}"), UserModel.class);
		record.setUser(user);
		return record;
	}

	public synchronized void save(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("userName", userName)
				.putString("pwd", pwd)
				.putString("user", new Gson().toJson(user))
				.commit();
	}

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public UserModel getUser() { return user; }
	public void setUser(UserModel user) { this.user = user == null ? new UserModel() : user; }
}
