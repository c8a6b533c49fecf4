/*
 * Plain holder for one song-history row; the history list reads title, artist, time and imageUrl.
 */
package com.melnetor.m33ec68018;

public class Song {
    String title, artist, time;
    String imageUrl, bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
