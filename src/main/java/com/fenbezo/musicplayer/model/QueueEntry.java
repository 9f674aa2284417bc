/*
 * Immutable entry holding a name, a url and an int index, all set once by the constructor.
 */
package com.fenbezo.musicplayer.model;

public class QueueEntry {
private String name,  url;
private int index;

public QueueEntry(String name,  String url, int index) {
	this.name = name;
	this.url = url;
	this.index = index;
}

public int getIndex() {
	return index;
}

public String getName() {
	return name;
}

public String getUrl() {
	return url;
}
}
