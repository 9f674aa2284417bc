/*
 * Holds one video row as the media query fills it: title, file path, duration text, size and date
 * strings, album, resolution and a url, plus three integers. The getters expose only the strings,
 * and kind, count and version have no getter here.
 */
package com.fenbezo.musicplayer.model;

public class Video {
	private int kind,count,version;
	private String title,path,duration, size, album,dateAdded,resolution,url;

	/**
	 * Every field comes from the constructor and none can change later; size and resolution stay
	 * raw strings, never parsed here.
	 */
	public Video(int kind,String title,String path, String duration, String size,String album,String dateAdded,String resolution,String url,int count,int version) {
		this.kind=kind;
		this.title=title;
		this.path=path;
		this.duration=duration;
		this.size=size;
		this.album=album;
		this.dateAdded=dateAdded;
		this.resolution=resolution;
		this.url=url;
		this.count=count;
		this.version=version;
	}

	/**
	 * The media loader passes the file path for both path and url, so the two are equal for its
	 * rows.
	 */
	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getDuration() {
		return duration;
	}

	public String getSize() {
		return size;
	}

	public String getAlbum() {
		return album;
	}

	public String getDateAdded() {
		return dateAdded;
	}
	public String getResolution() {
		return resolution;
	}
}
