package com.fenbezo.musicplayer.model;

public class Playlist2 {
	private int kind,count,version;
	private String name,description,owner, created, cover,thumbnail,updated,url;

	/**
	 * Every field comes from the constructor and none can change later; created and updated stay
	 * raw strings, never parsed here.
	 */
	public Playlist2(int kind,String name,String description, String owner, String created,String cover,String thumbnail,String updated,String url,int count,int version) {
		this.kind=kind;
		this.name=name;
		this.description=description;
		this.owner=owner;
		this.created=created;
		this.cover=cover;
		this.thumbnail=thumbnail;
		this.updated=updated;
		this.url=url;
		this.count=count;
		this.version=version;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getOwner() {
		return owner;
	}

	public String getCreated() {
		return created;
	}

	public String getCover() {
		return cover;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	public String getUpdated() {
		return updated;
	}
}
