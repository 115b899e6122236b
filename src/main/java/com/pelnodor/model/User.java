/*
 * Holds one user's profile and maps it to and from the user table. The Cursor constructor reads a
 * row by fixed column positions, and getContentValues writes the same fields under their column
 * names, so both must change together with the table. Gender and country are stored as plain text
 * and rebuilt on read.
 */
package com.pelnodor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.quavilio.commons.util.ObjectUtils;

public class User {

	public enum Gender {
		MALE,
		FEMALE
	}

	/**
	 * The device's secure Android id, which keys the user row.
	 */
	private String id;
	private String userName;
	private String password;
	private int yearsMS;
	private int birth;
	private Gender gender;
	private Country country;
	private boolean conditions;
	private String recovery;

	public User() {
		super();
	}

	/**
	 * Column order is that of the user table: id, userName, password, years with MS, birth year,
	 * gender (the enum name), country (its id), conditions ("true"/"false"), recovery key.
	 */
	public User(Cursor cursor) {
		this.id = cursor.getString(0);
		this.userName = cursor.getString(1);
		this.password = cursor.getString(2);
		this.yearsMS = cursor.getInt(3);
		this.birth = cursor.getInt(4);
		String genderName = cursor.getString(5);
		// A null column leaves gender null; a name that is not MALE or FEMALE makes Gender.valueOf
		// throw IllegalArgumentException.
		if (genderName != null)
			this.gender = Gender.valueOf(genderName);
		String countryId = cursor.getString(6);
		if (countryId != null)
			this.country = new Country(countryId);
		// Any text other than "true" in any case, null included, reads as false.
		this.conditions = Boolean.parseBoolean(cursor.getString(7));
		this.recovery = cursor.getString(8);
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("user_userId", id);
		values.put("user_userName", userName);
		values.put("user_password", password);
		values.put("user_years_ms", yearsMS);
		values.put("user_birth", birth);
		// Written as the enum name, e.g. "FEMALE", which the Cursor constructor turns back with
		// Gender.valueOf.
		values.put("user_gender", gender != null ? gender.name() : null);
		values.put("user_country", country != null ? country.getId() : null);
		// Stored as "true" or "false" text, matching the parseBoolean on read.
		values.put("user_conditions", Boolean.toString(conditions));
		values.put("user_recovery", recovery);
		return values;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getYearsMS() {
		return yearsMS;
	}

	public void setYearsMS(int yearsMS) {
		this.yearsMS = yearsMS;
	}

	public int getBirth() {
		return birth;
	}

	public void setBirth(int birth) {
		this.birth = birth;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public boolean isConditions() {
		return conditions;
	}

	public void setConditions(boolean conditions) {
		this.conditions = conditions;
	}

	public String getRecovery() {
		return recovery;
	}

	public void setRecovery(String recovery) {
		this.recovery = recovery;
	}

	@Override
	public String toString() {
		return ObjectUtils.dump(this);
	}
}
