/*
 * Holds one album's title, artist, thumbnail, id and song count and writes them into a JSONObject
 * under keys named like the fields.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album on the device with the number of its songs.
 */
public class Album {
    private String album;
    /**
     * Kept and written as a string, so the JSON carries the count quoted.
     */
    private String songCount;
    private String artist;
    private String thumbnail;
    private long albumId;

    public Album(String album, String songCount, String artist, String thumbnail, long albumId) {
        this.album = album;
        this.songCount = songCount;
        this.artist = artist;
        this.thumbnail = thumbnail;
        this.albumId = albumId;
    }

    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("album", album);
            obj.put("songCount", songCount);
            obj.put("artist", artist);
            obj.put("thumbnail", thumbnail);
            obj.put("albumId", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
