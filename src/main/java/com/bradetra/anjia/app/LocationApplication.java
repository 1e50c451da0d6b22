package com.bradetra.anjia.app;

import android.app.Application;

import com.bradetra.anjia.model.ContactsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the saved user, the profile fields being edited (null = not edited),
 * and the phone's contacts for voice dialling.
 */
public class LocationApplication extends Application {
	private UserRecord userRecord;
	public String city;
	public String cityid;
	public String model;
	public String carnum;
	public String gender;
	public List<ContactsInfo> locallist = new ArrayList<ContactsInfo>();
	public String text = "";

	@Override
	public void onCreate() {
		super.onCreate();
		userRecord = UserRecord.load(this);
	}

	public UserRecord getUserRecord() {
		if (userRecord == null) {
			userRecord = UserRecord.load(this);
		}
		return userRecord;
	}

	public void setUserRecord(UserRecord userRecord) {
		this.userRecord = userRecord;
	}

	public void clear() {
		city = null;
		cityid = null;
		model = null;
		carnum = null;
		gender = null;
	}
}
