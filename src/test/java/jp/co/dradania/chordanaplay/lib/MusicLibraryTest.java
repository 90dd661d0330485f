/*
 * Checks NativePluginMusic's queries over the media store and the file system: songs, artists,
 * albums, folders and artwork. Each query returns a JSON string, and the BG variants send the same
 * kind of JSON as a Unity message to Controller. setUp inserts three audio rows and creates an
 * empty file for each under the Music folder. names() joins one key of a JSON list into a
 * comma-separated string for easy comparison. sentJson() takes the payload of the first Controller
 * message for a method.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginMusic;

/**
 * The device's music library: Alpha and Gamma by Artist A on Album One, Beta by Artist B on Album
 * Two, as files in the Music folder and rows in the media store.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    private Context context;
    private NativePluginMusic music;
    /**
     * The media store row ID of Alpha, used as the song ID in the artwork tests.
     */
    private long alphaId;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        context = RuntimeEnvironment.getApplication();
        music = NativePluginMusic.getInstance();
        // Artist IDs are 10 for Artist A and 11 for Artist B; album IDs are 100 for Album One and
        // 200 for Album Two, which the by-artist and by-album queries below select on.
        alphaId = addSong("alpha.mp3", "Alpha", "Artist A", 10, "Album One", 100);
        addSong("beta.mp3", "Beta", "Artist B", 11, "Album Two", 200);
        addSong("gamma.mp3", "Gamma", "Artist A", 10, "Album One", 100);
        // The files are empty; the folder tests only need them to exist under Music next to their
        // media store rows.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        for (String name : new String[] {"alpha.mp3", "beta.mp3", "gamma.mp3"}) {
            new File(Environment.getExternalStorageDirectory(), "Music/" + name).createNewFile();
        }
    }

    private long addSong(String file, String title, String artist, long artistId, String album, long albumId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        // insert returns the new row's content URI, and parseId takes its trailing number as the
        // row ID.
        return ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** The values of key in the JSON list, or in the JSON array when list is null. */
    private static String names(String json, String list, String key) throws Exception {
        // With list null the whole JSON text must be a top-level array, the form the by-artist and
        // by-album queries return.
        JSONArray array = list == null ? new JSONArray(json) : new JSONObject(json).getJSONArray(list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            // No comma goes before the first value, so ["Alpha","Gamma"] gives "Alpha,Gamma" and
            // an empty array gives "".
            names.append(i == 0 ? "" : ",").append(array.getJSONObject(i).get(key));
        }
        return names.toString();
    }

    private static String sentJson(String method) {
        // The trailing space in the prefix separates the method name from its JSON payload; after
        // the assertion holds, the loop returns everything after that space.
        assertTrue(Unity.sent("Controller." + method + " "));
        for (String m : Unity.messages()) {
            if (m.startsWith("Controller." + method + " ")) return m.substring(("Controller." + method + " ").length());
        }
        return null;
    }

    @Test
    public void job22_songsAllByArtistByAlbumAndByWords() throws Exception {
        assertEquals("Alpha,Beta,Gamma", names(music.getSongList(context), "songList", "songName"));
        // Artist ID 10 selects Alpha and Gamma only, in that order.
        assertEquals("Alpha,Gamma", names(music.getSongByArtist(context, 10), null, "songName"));
        assertEquals("Beta", names(music.getSongByAlbum(context, 200), null, "songName"));
        // "amm" occurs only in Gamma; the second call with an empty word must yield an empty song
        // list rather than an error.
        assertEquals("Gamma", names(music.getSongListWithId(context, 0, "amm", 4), "songList", "songName"));
        assertEquals("", names(music.getSongListWithId(context, 10, "", 3), "songList", "songName"));
        music.getSongListBG(context);
        // The background list keeps the order Alpha, Beta, Gamma, so the artists read A, B, A.
        assertEquals("Artist A,Artist B,Artist A", names(sentJson("GetSongData"), "songList", "artist"));
    }

    @Test
    public void job23_artistsAllWithWordsAndSorted() throws Exception {
        assertEquals("Artist A,Artist B", names(music.getArtistList(context), "artistList", "artist"));
        // songCount comes back as a JSON string; Artist A has two songs.
        assertEquals("2", new JSONObject(music.getArtistList(context)).getJSONArray("artistList").getJSONObject(0).getString("songCount"));
        // Matching is by substring: "t B" occurs only in "Artist B".
        assertEquals("Artist B", names(music.getArtistListWithWord(context, "t B"), "artistList", "artist"));
        music.getArtistListBG(context);
        assertEquals("Artist A,Artist B", names(sentJson("GetArtistData"), "artistList", "artist"));
    }

    @Test
    public void job24_albumsAllWithWords() throws Exception {
        assertEquals("Album One,Album Two", names(music.getAlbumList(context), "albumList", "album"));
        assertEquals("Album Two", names(music.getAlbumListWithWord(context, "Two"), "albumList", "album"));
        music.getAlbumListBG(context);
        assertEquals("Album One,Album Two", names(sentJson("GetAlbumData"), "albumList", "album"));
    }

    @Test
    public void job25_foldersFromTheRootAndFromAPath() throws Exception {
        // The canonical path is used so that the comparisons match the paths the listing reports.
        String root = Environment.getExternalStorageDirectory().getCanonicalPath();
        String musicPath = root + "/Music";
        assertTrue(names(music.getRootFolderList(context), "folderList", "path").contains(musicPath));
        // Inside Music the entries are named by song title, not by file name.
        assertEquals("Alpha,Beta,Gamma", names(music.getFolderListFromPath(context, musicPath), "folderList", "name"));
        assertEquals("Music", music.getFolderName(musicPath));
        // The parent of the top music folder is reported as the word "root" rather than as a path.
        assertEquals("root", music.getParentDirectory(musicPath));
        assertEquals(musicPath, music.getParentDirectory(musicPath + "/alpha.mp3"));
        music.getFolderListBG(context);
        assertTrue(names(sentJson("GetFolderData"), "folderList", "name").contains("Music"));
    }

    @Test
    public void job26_artworkBySongAndAlbumAsBase64Png() {
        // Each result is Base64 text that must decode to a bitmap even though the audio files are
        // empty.
        byte[] song = Base64.decode(music.getArtworkFromSongId(context, String.valueOf(alphaId)), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(song, 0, song.length));
        byte[] album = Base64.decode(music.getArtworkFromAlbumId(context, "200"), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(album, 0, album.length));
        music.startAsyncGetSprite(context, String.valueOf(alphaId), "AlphaCell");
        // The Base64 form of the PNG file signature begins with "iVBOR", so the cell must receive
        // PNG data.
        assertTrue(Unity.sent("AlphaCell.GetSpriteData iVBOR"));
    }
}
