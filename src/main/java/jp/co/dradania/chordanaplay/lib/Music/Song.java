/*
 * Holds a song's id, name, artist, album title, thumbnail and asset URL, exposes all but the
 * thumbnail through getters, and writes all six into a JSONObject under keys named like the
 * fields.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song on the device, as Unity's song lists receive it.
 */
public class Song {
    private String songId;
    private String songName;
    private String artist;
    private String albumTitle;
    private String thumbnail;
    private String assetURL;

    public Song(String songId, String songName, String artist, String albumTitle, String thumbnail, String assetURL) {
        this.songId = songId;
        this.songName = songName;
        this.artist = artist;
        this.albumTitle = albumTitle;
        this.thumbnail = thumbnail;
        this.assetURL = assetURL;
    }

    /**
     * The thumbnail has no getter; it reaches callers only through getJSONObject.
     */
    public String getSongId() { return songId; }
    public String getSongName() { return songName; }
    public String getArtist() { return artist; }
    public String getAlbumTitle() { return albumTitle; }
    public String getAssetURL() { return assetURL; }

    /**
     * A null field leaves its key out, since org.json removes a key put with null.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("songId", songId);
            obj.put("songName", songName);
            obj.put("artist", artist);
            obj.put("albumTitle", albumTitle);
            obj.put("thumbnail", thumbnail);
            obj.put("assetURL", assetURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
