/*
 * Reads phone contacts from the device contacts provider and from the SIM card, turning each row
 * into a ContactsInfo with a name and number. Each getter builds a fresh list, keeps it in the
 * matching field and returns it, so the fields hold only the latest result. The provider queries
 * need the contacts read permission. A null cursor yields an empty list.
 */
package com.bradetra.anjia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bradetra.anjia.model.ContactsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <获取联系人信息｛包括本地以及SIM卡类等｝>
 */
public class GetContactsInfo {

	/**
	 * 联系人信息【本地】
	 */
	ContactsInfo contactsInfo;
	/**
	 * 联系人信息【SIM卡】
	 */
	ContactsInfo SIMContactsInfo;

	/**
	 * 联系人信息集合【本地】
	 */
	List<ContactsInfo> localList = new ArrayList<ContactsInfo>();
	/**
	 * 联系人信息集合【SIM卡】
	 */
	List<ContactsInfo> SIMList = new ArrayList<ContactsInfo>();

	Context context;

	public GetContactsInfo(Context context) {
		this.context = context;
	}

	/**
	 * <获取本地联系人>
	 */
	public List<ContactsInfo> getLocalContactsInfos() {

		// Replaced on every call so repeated calls do not accumulate entries from earlier queries.
		localList = new ArrayList<ContactsInfo>();
		ContentResolver cr = context.getContentResolver();

		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID, };

		// Rows are phone-number data rows, so a contact with two numbers yields two entries with
		// the same name; no sort order is requested.
		Cursor cur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				contactsInfo = new ContactsInfo();
				contactsInfo.setContactsPhone(cur
						.getString(cur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				contactsInfo
						.setContactsName(cur
								.getString(cur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				UtilsLog.i("tracer", "-----本地----联系人电话--"+contactsInfo.getContactsPhone()+"  "+contactsInfo
						.getContactsName());
				localList.add(contactsInfo);
			}
			// Closed once all rows are copied; the returned list is the same object now held in
			// localList.
			cur.close();
		}
		return localList;
	}

	/**
	 * <获取SIM卡联系人>
	 */
	public List<ContactsInfo> getSIMContactsInfos() {

		SIMList = new ArrayList<ContactsInfo>();
		ContentResolver cr = context.getContentResolver();
		/*
		 * 获取SIM卡的联系人信息
		 */
		Uri uri = Uri.parse("content://icc/adn"); // 获取SIM卡中联系人

		// The SIM provider's rows are read through columns named "name" and "number".
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				SIMContactsInfo = new ContactsInfo();
				SIMContactsInfo.setContactsName(cursor.getString(cursor
						.getColumnIndex("name")));
				SIMContactsInfo.setContactsPhone(cursor.getString(cursor
						.getColumnIndex("number")));
				UtilsLog.i("tracer", "-----SIM卡----联系人电话--"+SIMContactsInfo.getContactsPhone()+"  "+SIMContactsInfo
						.getContactsName());
				SIMList.add(SIMContactsInfo);
			}
			cursor.close();
			return SIMList;
		}
		// Reached only when the query returns null; SIMList then keeps the empty list created at
		// the top of this method.
		return new ArrayList<ContactsInfo>();
	}

}
