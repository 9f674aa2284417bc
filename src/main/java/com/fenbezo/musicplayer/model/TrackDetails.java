package com.fenbezo.musicplayer.model;

// Metadata are non-technical levels of information about a multimedia file such as an mp3 file.

//It describes all the media content, whether it be a song, an album, or an album artist. 
public class TrackDetails {
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String songName) {
		this.title = songName;
	}
	public int getSortOrder() {
		return sortOrder;
	}
	/**
	 * sortOrder takes any int; nothing here checks its range or uniqueness.
	 */
	public void setSortOrder(int i) {
		this.sortOrder = i;
	}
	public void setPlaying(boolean b) {
		playing=b;	
	}
	/**
	 * Year is kept as text and never parsed here, so any string, empty included, passes through.
	 */
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public int getTrackNumber() {
		return trackNumber;
	}
	public void setTrackNumber(int trackNumber) {
		this.trackNumber = trackNumber;
	}
	public String getComposer() {
		return composer;
	}
	public void setComposer(String composer) {
		this.composer = composer;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	/**
	 * Unset fields keep Java defaults: 0 for numbers, false for playing, null for strings.
	 */
	private long timestamp;
	private String title;
	private int sortOrder;
	private boolean playing;
	private String year;
	private int trackNumber;
	private String composer;
	private String genre;
	private String album;
	private String artist;
}
