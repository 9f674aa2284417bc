/*
 * Mutable holder of source, label and detail strings, dirty and locked flags, and a savedAt time;
 * the fields start as null, false or 0 until set.
 */
package com.fenbezo.musicplayer.model;

public class Snapshot {
public Snapshot() {}

private long savedAt;

/**
 * Stores the time exactly as given; no getter for it is defined here.
 */
public void setSavedAt(long time) {
	savedAt=time;
}
private boolean dirty;

public boolean isDirty() {
	return dirty;
}
public void setDirty(boolean dirty) {
	this.dirty = dirty;
}
private String source;
private String label;
private String detail;
public String getSource() {
	return source;
}
public void setSource(String source) {
	this.source = source;
}
public String getLabel() {
	return label;
}
public void setLabel(String label) {
	this.label = label;
}
public String getDetail() {
	return detail;
}
public void setDetail(String detail) {
	this.detail = detail;
}
public boolean isLocked() {
	return locked;
}
public void setLocked(boolean locked) {
	this.locked = locked;
}
private boolean locked;
 
}
