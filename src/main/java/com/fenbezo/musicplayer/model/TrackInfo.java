/*
 * Mutable track data holder with plain getters and setters and no validation; id and duration are
 * longs that default to 0, and the text fields default to null.
 */
package com.fenbezo.musicplayer.model;

public class TrackInfo {
    /**
     * Stored exactly as setDuration receives it; this class fixes no unit for it.
     */
    private long duration;
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    private String genre;
    private String artist;
    private String title;
    private String artUri;
    private String album;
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


    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }



    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getArtUri() {
        return artUri;
    }

    public void setArtUri(String value) {
        artUri = value;
    }

    private long id;
    /**
     * count is kept as text rather than a number, so callers must parse it before any arithmetic.
     */
    private String count;
    /**
     * releaseDate is also an unparsed String, kept in whatever format the caller supplies.
     */
    private String releaseDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
}
