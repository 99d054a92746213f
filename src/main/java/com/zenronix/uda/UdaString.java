/*
 * Serializable bean that holds one string through a getter and setter, with serialVersionUID fixed
 * at 1.
 */
package com.zenronix.uda;

import java.io.Serializable;

/**
 * 包装redis中存储的字符串值
 */
public class UdaString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stringValue;

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
}
