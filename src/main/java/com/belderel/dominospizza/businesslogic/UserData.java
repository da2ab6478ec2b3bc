package com.belderel.dominospizza.businesslogic;

/**
 * The user's personal data as the server sends it, apart from the session held in User.
 */
public class UserData {

	private String		mEmail;
	private String		mFirstName;
	private String		mLastName;
	private String		mPhone;

	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		mEmail = email;
	}
	public String getFirstName() {
		return mFirstName;
	}
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}
	public String getLastName() {
		return mLastName;
	}
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String phone) {
		mPhone = phone;
	}
}
