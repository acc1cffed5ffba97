/*
 * Holds one song as a plain bean that passes between the loader, the database layer and the
 * screens; each field has one getter and one setter and no other logic. hymnNumber is an Integer,
 * so it stays null on a song whose number was never set, and HymnListAdapter compares it with
 * Sort.MAX before showing it.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.model;

/**
 * One song, as stored in the HYMN_LYRICS table. A hymn number of 9999999 means none.
 */
public class HymnLyricsMO {

    /**
     * The row id; HymnListAdapter uses it as the stable item id and as the key that keeps a row
     * open.
     */
    private int id;
    private String title;
    private String author;
    private String year;
    private String lyrics;
    private String background;
    private String keywords;
    /**
     * A yyyy-MM-dd date kept as text; DataLoader parses it to choose the built-in songs that are
     * newer than a given date.
     */
    private String lastUpdate;
    private String tune;
    /**
     * HymnLyricsService.setAsFavorites sets this to true again on songs that match saved
     * favourites by title.
     */
    private boolean favorite;
    private boolean hasChords;
    private boolean userSong;
    private Integer hymnNumber;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getTune() {
        return tune;
    }

    public void setTune(String tune) {
        this.tune = tune;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean hasChords() {
        return hasChords;
    }

    public void setHasChords(boolean hasChords) {
        this.hasChords = hasChords;
    }

    public boolean isUserSong() {
        return userSong;
    }

    public void setUserSong(boolean userSong) {
        this.userSong = userSong;
    }

    public Integer getHymnNumber() {
        return hymnNumber;
    }

    public void setHymnNumber(Integer hymnNumber) {
        this.hymnNumber = hymnNumber;
    }

}
