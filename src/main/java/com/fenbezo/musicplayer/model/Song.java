package com.fenbezo.musicplayer.model;

/**
 * The field names are the keys of the queue saved as JSON ("jsonCurlist"), so they stay as they
 * are; the accessors and the constructor say what each one holds.
 */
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
 * Argument order matters: many neighbouring parameters are Strings, so swapping e.g. year and
 * dateAdded still compiles but fills the wrong fields.
 */
public Song(long id, String title, String artist, String filePath, String duration,boolean playing,String album,String year,String dateAdded, String fileName,boolean checked,String positionText,String albumId) {
this.length=id;
this.title=title;
this.artist=artist;
this.album=filePath;
this.path=duration;
this.favorite=playing;
this.artUrl=album;
this.genre=year;
this.year=dateAdded;
this.composer=fileName;
this.current=checked;
this.position=positionText;
this.lyrics = albumId;

}
public boolean isChecked() {
    return current;
}

public void setChecked(boolean current) {
    this.current = current;
}

public long getId() {
	return length;
}
public String getTitle() {
	return title;
}
public String getArtist() {
	return artist;
}
public String getFilePath() {
	return album;
}
public String getDuration() {
	return path;
}
/**
 * The lists and playlist screens mark the playing song with this flag.
 */
public boolean isPlaying() {
	return favorite;
}
public void setTitle(String title) {
	this.title=title;
}
public void setArtist(String artist) {
	this.artist=artist;
}
public void setPlaying(boolean playing) {
	this.favorite=playing;	
}
public String getAlbum() {
	return artUrl;
}
public void setAlbum(String album) {
	this.artUrl = album;
}
public String getYear() {
	return genre;
}
public String getDateAdded() {
	return year;
}
public String getFileName() {
	return composer;
}
public String getPosition() {
	return position;
}
public void setPosition(String position) {
	this.position = position;
}
public String getAlbumId() {
    return lyrics;
}

}
