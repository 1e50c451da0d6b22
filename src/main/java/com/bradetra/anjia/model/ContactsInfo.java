/*
 * Plain data holder for one phone contact: a display name and a phone number. It has getters and
 * setters only, with no checks on either value.
 */
package com.bradetra.anjia.model;

/**
 * One contact of the phone: name and number.
 */
public class ContactsInfo {
	private String contactsName;
	private String contactsPhone;

	public String getContactsName() { return contactsName; }
	public void setContactsName(String contactsName) { this.contactsName = contactsName; }
	public String getContactsPhone() { return contactsPhone; }
	public void setContactsPhone(String contactsPhone) { this.contactsPhone = contactsPhone; }
}
