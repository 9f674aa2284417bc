package com.fenbezo.musicplayer.model;

public class Song {
private long length;
    /**
     * The constructor always overwrites this "0" default, so a null positionText leaves position
     * null.
     */
    private String position = "0";
    boolean current = false;
    private String title,  artist,  album,  path, artUrl,genre,year,composer,lyrics;
private boolean favorite;
/**
 * Argument order matters: many neighbouring parameters are Strings, so swapping e.g. genre and
 * year still compiles but fills the wrong fields.
 */
public Song(long length, String songName, String artistName, String albumName, String location,boolean isFavorite,String artUrl,String genre,String year, String composer,boolean isCurrent,String positionText,String lyrics) {
this.length=length;
this.title=songName;
this.artist=artistName;
this.album=albumName;
this.path=location;
this.favorite=isFavorite;
this.artUrl=artUrl;
this.genre=genre;
this.year=year;
this.composer=composer;
this.current=isCurrent;
this.position=positionText;
this.lyrics = lyrics;

}
public boolean isCurrent() {
    return current;
}

public void setCurrent(boolean current) {
    this.current = current;
}

public long getLength() {
	return length;
}
public String getTitle() {
	return title;
}
public String getArtist() {
	return artist;
}
public String getAlbum() {
	return album;
}
public String getPath() {
	return path;
}
/**
 * Playlist screens also use this flag to mark the playing song.
 */
public boolean isFavorite() {
	return favorite;
}
public void setTitle(String title) {
	this.title=title;
}
public void setArtist(String artist) {
	this.artist=artist;
}
public void setFavorite(boolean isFavorite) {
	this.favorite=isFavorite;	
}
public String getArtUrl() {
	return artUrl;
}
public void setArtUrl(String artUrl) {
	this.artUrl = artUrl;
}
public String getGenre() {
	return genre;
}
public String getYear() {
	return year;
}
public String getComposer() {
	return composer;
}
public String getPosition() {
	return position;
}
public void setPosition(String position) {
	this.position = position;
}
public String getLyrics() {
    return lyrics;
}

}
