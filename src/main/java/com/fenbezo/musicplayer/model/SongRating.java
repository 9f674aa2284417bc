/*
 * Pair of key and value strings in which the value starts as "0" and the key as null.
 */
package com.fenbezo.musicplayer.model;

public class SongRating {
	String key,value="0";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
}
