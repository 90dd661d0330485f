/*
 * Tests the song list plugin against Robolectric's media store and content providers. It covers
 * which device files are listed, how internal songs, device songs and songs opened by URI load,
 * and that the score stops redrawing while the list screen is shown. Device songs come from
 * addSong, which writes a MIDI asset, or any bytes, where the store says the file lives. Results
 * are read from the Unity messages: finishedLoadingSong OK or NG for list loads, and
 * SongSelectInitFromNative with the song's name for URI loads.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.dradania.chordanaplay.lib.Manager.SongListManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginScoreImage;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;

/**
 * The song list: the device's MIDI songs, loading songs, entering and leaving the screen. The
 * singletons live on from test to test, so the tests run in order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SongListTest {
    private ChordanaPlayActivity activity;
    private NativePluginSongList songList;

    @Before
    public void setUp() throws Exception {
        activity = Unity.start();
        songList = NativePluginSongList.getInstance();
    }

    /** A song file in the device's media store; its bytes go where the store keeps it. */
    private Uri addSong(String displayName, String title, byte[] bytes) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Audio.Media.TITLE, title);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The store's DATA column gives the path it assigned to the new row; the bytes are written
        // there, with its directories made first, so the song can be read by path.
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        }
        return uri;
    }

    private static byte[] midiFile() throws Exception {
        // This asset is the content of every valid song the tests add.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("signals/cl-modecheck.mid")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void job1_listsTheDevicesMidiSongsOnlyWithPermission() throws Exception {
        addSong("first.mid", "First", midiFile());
        addSong("SECOND.MID", "Second", midiFile());
        addSong("other.mp3", "Other", new byte[] {1, 2, 3});

        // Without permission, initializing requests READ_MEDIA_AUDIO alone and lists no songs.
        songList.songListInitialize();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, songList.getExternalMidiSongCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        songList.songListInitialize();
        // With permission, only the .mid files are listed, whatever the case of the extension,
        // each by its title rather than its file name.
        assertEquals(2, songList.getExternalMidiSongCount());
        assertEquals("First", songList.getExternalMidiSong(0));
        assertEquals("Second", songList.getExternalMidiSong(1));
    }

    @Test
    public void job2_loadsInternalExternalAndUriSongs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        addSong("good.mid", "Good", midiFile());
        addSong("bad.mid", "Bad", "not a MIDI file".getBytes());
        songList.songListInitialize();

        // Internal song 1 is the waltz the settings tests use.
        assertEquals("Waltz in C", SongListManager.getInstance().getInternalSongName(1));
        assertTrue(songList.selectSong(0, 0, false, 0));
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        Unity.clear();
        // With 1 as the second argument the first picks from the device list: index 1 here is
        // bad.mid, whose text bytes fail to load and answer NG, while index 0 loads.
        songList.selectSong(1, 1, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong NG"));
        Unity.clear();
        songList.selectSong(0, 1, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));

        songList.openedUri = addSong("From Uri.mid", "From Uri", midiFile());
        // loadSMF loads the URI set in openedUri and announces it as From Uri.
        songList.loadSMF();
        assertTrue(Unity.sent("SongPlayerManager.SongSelectInitFromNative From Uri"));

        // a download on a newer device: its document id is "raw:" and the file's path
        File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/Downloaded.mid");
        download.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(midiFile());
        }
        // The test provider is registered under the downloads documents authority with the
        // documents provider intent filter, then created, so document URIs built on that authority
        // reach it.
        ProviderInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addProviderIfNotPresent(
                new ComponentName(RuntimeEnvironment.getApplication(), Downloads.class));
        info.authority = Downloads.AUTHORITY;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(RuntimeEnvironment.getApplication(), Downloads.class), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.setupContentProvider(Downloads.class, Downloads.AUTHORITY);
        Unity.clear();
        // The file is read from the path after raw:, and the song is announced as Downloaded.
        songList.openExternalMidiSong(DocumentsContract.buildDocumentUri(Downloads.AUTHORITY, "raw:" + download.getPath()), false, 0);
        assertTrue(Unity.sent("SongPlayerManager.SongSelectInitFromNative Downloaded"));

        // a provider that answers nothing, and one with no file path column: nothing is loaded
        Unity.clear();
        // No provider is registered for nothing.here.
        songList.openExternalMidiSong(Uri.parse("content://nothing.here/song.mid"), false, 0);
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tmp/Shared.mid");
        shared.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write(midiFile());
        }
        songList.openExternalMidiSong(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                "jp.co.dradania.chordanaplay.lib.fileprovider", shared), false, 0);
        // Neither of these URIs produces a load announcement.
        assertFalse(Unity.messages().stream().anyMatch(m -> m.startsWith("SongPlayerManager.SongSelectInitFromNative")));
    }

    /** The downloads documents provider: it knows the file's name but not its path. */
    public static class Downloads extends ContentProvider {
        static final String AUTHORITY = "com.android.providers.downloads.documents";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers one row for any query: the display name column holds Downloaded.mid, and
            // every other requested column is null.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(Arrays.stream(projection).map(column ->
                    MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? "Downloaded.mid" : null).toArray());
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets setupContentProvider finish creating the provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void job3_theScoreIsNotRedrawnWhileTheListIsShown() throws Exception {
        NativePluginScoreImage.getInstance().scoreImageInitialize();
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));
        // Opening the list screen stops redraws: loading a song while it is shown sends no image
        // within 200 ms, and terminating the screen redraws.
        songList.initializeScreen();
        // The pause lets drawing already under way finish before the messages are cleared.
        Thread.sleep(100);
        Unity.clear();
        songList.selectSong(0, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        Thread.sleep(200);
        assertFalse(Unity.messages().contains("ScoreImage.ReceiveImageData "));

        songList.terminateScreen();
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));
    }
}
