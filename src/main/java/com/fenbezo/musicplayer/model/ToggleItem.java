/*
 * Label with a selected flag; the label is fixed at construction and only the flag can change.
 */
package com.fenbezo.musicplayer.model;

public class ToggleItem {
String label;
boolean selected;

public ToggleItem(String label, boolean selected) {
	this.label = label;
	this.selected = selected;
}

public String getLabel() {
	return label;
}

public boolean isSelected() {
	return selected;
}

public void setSelected(boolean selected) {
	this.selected = selected;
}
}
