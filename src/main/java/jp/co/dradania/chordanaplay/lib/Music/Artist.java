/*
 * Holds an artist's name, song count and id and writes them into a JSONObject under the same keys,
 * the count as a string.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An artist on the device with the number of its songs.
 */
public class Artist {
    /**
     * The name is the one field readable from outside; the rest reach callers only as JSON.
     */
    public String artist;
    private String songCount;
    private long artistId;

    public Artist(String artist, String songCount, long artistId) {
        this.artist = artist;
        this.songCount = songCount;
        this.artistId = artistId;
    }

    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("artist", artist);
            obj.put("songCount", songCount);
            obj.put("artistId", artistId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
