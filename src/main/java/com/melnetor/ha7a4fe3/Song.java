/*
 * Holds one history row's display text and image URLs; the constructor takes imageUrl before
 * bigImageUrl.
 */
package com.melnetor.ha7a4fe3;

public class Song {

    String title;
    String artist;
    String bigImageUrl;
    String imageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;

    }

}
