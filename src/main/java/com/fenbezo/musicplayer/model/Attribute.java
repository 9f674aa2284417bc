/*
 * Named string value with an enabled flag; the constructor fixes the name and value, and only the
 * flag can change afterwards.
 */
package com.fenbezo.musicplayer.model;

public class Attribute {
	private String name;
	public String getValue() {
		return value;
	}
	private String value;
	private boolean enabled;
	public Attribute(String name,String value,boolean enabled) {
		this.name=name;
		this.value = value;
		this.enabled=enabled;
	}
	public String getName() {
		return name;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
