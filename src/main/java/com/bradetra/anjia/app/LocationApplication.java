/*
 * The Application loads the saved UserRecord and reads the contacts when it is created. From them
 * it builds the text of unique names and writes a word-list file of names plus the answer words.
 * The public profile fields are cleared together by clear(). getUserRecord loads again when the
 * record is null.
 */
package com.bradetra.anjia.app;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.bradetra.anjia.model.ContactsInfo;
import com.bradetra.anjia.util.GetContactsInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The application: holds the saved user, the profile fields being edited (null = not edited),
 * and the phone's contacts for voice dialling.
 */
public class LocationApplication extends Application {
	/** The answers the voice-dial dialog listens for besides the contact names. */
	private static final String[] ANSWER_WORDS = { "确定", "确认", "ok", "好的", "可以", "取消" };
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
		loadContacts();
	}

	/**
	 * 读取手机联系人（本地与 SIM 卡）到 locallist，名字到 text（每行一个），并写出语音拨号的词表
	 * <external storage>/anjia/contact.txt：联系人名字与应答词，每行一个。
	 */
	private void loadContacts() {
		GetContactsInfo contacts = new GetContactsInfo(this);
		try {
			locallist.addAll(contacts.getLocalContactsInfos());
			locallist.addAll(contacts.getSIMContactsInfos());
		} catch (SecurityException e) {
			Log.w("LocationApplication", "no permission to read contacts", e);
		}
		// LinkedHashSet drops repeated names and keeps the order they were first seen; "Ann", "
		// Ann " and "Bob" become "Ann" and "Bob".
		Set<String> words = new LinkedHashSet<String>();
		for (ContactsInfo info : locallist) {
			String name = info.getContactsName();
			if (name != null && name.trim().length() > 0) {
				words.add(name.trim());
			}
		}
		StringBuilder names = new StringBuilder();
		for (String name : words) {
			names.append(name).append('\n');
		}
		// text holds only the contact names, taken before the answer words are added.
		text = names.toString();
		// Answer words come after the names, and a word equal to a contact name is not repeated.
		words.addAll(Arrays.asList(ANSWER_WORDS));
		StringBuilder grammar = new StringBuilder();
		for (String word : words) {
			grammar.append(word).append('\n');
		}
		File file = new File(Environment.getExternalStorageDirectory(), "anjia/contact.txt");
		// If the directory cannot be made, FileOutputStream throws and the failure is logged
		// below.
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(grammar.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.w("LocationApplication", "cannot write " + file, e);
		}
	}

	public UserRecord getUserRecord() {
		// Loads again when the record is null, for example after setUserRecord(null).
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
