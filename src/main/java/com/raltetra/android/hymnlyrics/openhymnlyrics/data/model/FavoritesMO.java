/*
 * Holds one favourite as an id and a title, with plain getters and setters and no other logic.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics.data.model;

/**
 * One row of the FAVORITES table.
 */
public class FavoritesMO {

    private int id;
    private String title;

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

}
