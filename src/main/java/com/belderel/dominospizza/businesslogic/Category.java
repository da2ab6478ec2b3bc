package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

/**
 * A menu category. The image is a drawable id, and 0 means the category has none.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String		mCode;
	private String		mName;
	private int			mImage;

	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		mCode = code;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public int getImage() {
		return mImage;
	}
	public void setImage(int image) {
		mImage = image;
	}
}
