package com.belderel.dominospizza.businesslogic;

import java.io.Serializable;

/**
 * One size a product group is offered in, such as "L". Serializable because product groups hold
 * it.
 */
public class SizeObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String		mCode;
	private String		mName;

	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		mCode = code;
	}
	public void setName(String name) {
		mName = name;
	}
}
