/*
 * Holds one row of a folder listing, either a directory or a music file with its artist, album,
 * path, song id and asset URL, and writes them into a JSONObject with matching keys.
 */
package jp.co.dradania.chordanaplay.lib.Music;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A folder, or a music file with its song's data, in the device's folder list.
 */
public class Folder {
    private String name;
    private String artist;
    private String album;
    /**
     * Written as a JSON boolean, unlike the string fields around it.
     */
    private boolean isDirectory;
    private String path;
    private String songId;
    private String assetURL;

    public Folder(String name, String artist, String album, boolean isDirectory, String path, String songId, String assetURL) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.isDirectory = isDirectory;
        this.path = path;
        this.songId = songId;
        this.assetURL = assetURL;
    }

    /**
     * org.json drops a key whose value is null, so for example a directory with no song id yields
     * an object without "songId".
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("artist", artist);
            obj.put("album", album);
            obj.put("isDirectory", isDirectory);
            obj.put("path", path);
            obj.put("songId", songId);
            obj.put("assetURL", assetURL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
