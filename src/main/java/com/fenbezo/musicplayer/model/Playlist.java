package com.fenbezo.musicplayer.model;

/**
 * A playlist row of MusicDatabase, known by its name.
 */
public class Playlist {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 0 means the playlist has no icon of its own.
	 */
	public int getIcon() {
		return 0;
	}
}
