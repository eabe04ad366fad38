/*
 * Bundles the album, song and artist names with the song's URL. All four fields are public and
 * final, set once by the constructor.
 */
package de.dravitra.nerdalarm.utilities.models;

/**
 * One song found in the MediaStore.
 */
public class SongModel {

    public final String albumName;
    public final String songName;
    public final String artistName;
    public final String songUrl;

    public SongModel(String albumName, String songName, String artistName, String songUrl) {
        this.albumName = albumName;
        this.songName = songName;
        this.artistName = artistName;
        this.songUrl = songUrl;
    }
}
