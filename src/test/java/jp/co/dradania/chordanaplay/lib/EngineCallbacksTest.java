/*
 * Checks the calls the engine makes to the outside: HTTPS log uploads, keyboard-guide and redraw
 * messages, and the device ID. A URL stream handler factory, installed once for the class, sends
 * every https URL to an in-memory HttpURLConnection. When its response code is read, that
 * connection appends the URL path, a "?" and the written body to the shared posts list. setUp
 * restarts Unity and empties posts before each test. post() blocks until an upload whose entry
 * starts with a given path has been recorded, and returns the first such entry.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.dradania.chordanaplay.lib.Manager.HTTPConnectionManager;
import jp.co.dradania.chordanaplay.lib.Manager.KeyboardUsbLink;
import jp.co.dradania.chordanaplay.lib.Manager.SongPlayerManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginPlayer;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/**
 * The public calls the engine makes. The log uploads go to a recorder on this machine that
 * answers 200, in place of the log server.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
    /**
     * A CopyOnWriteArrayList, because uploads may be recorded on another thread while the test
     * thread streams over the list; each stream sees a snapshot, so no
     * ConcurrentModificationException can occur.
     */
    private static final List<String> posts = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void recordPosts() {
        // The JDK accepts one stream handler factory per JVM and throws an Error on a second call,
        // so this runs in @BeforeClass rather than in setUp; returning null for other protocols
        // leaves them to the built-in handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    // getOutputStream hands back this one buffer on every call, so separate writes
                    // by the upload code join into a single recorded body.
                    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                    // No network is touched; connect only has to succeed so the upload code can go
                    // on to write and read the status.
                    @Override
                    public void connect() {
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return body;
                    }

                    @Override
                    public int getResponseCode() {
                        // The entry is recorded only when the caller asks for the status, after it
                        // has written the body; url.getPath() drops any query, so the text after
                        // "?" is the posted form body, as in
                        // "/dlfprcheck/emilog2db.php?...&json={}"; a second status read would
                        // record the post twice.
                        posts.add(url.getPath() + "?" + body);
                        return 200;
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        Unity.start();
        posts.clear();
    }

    /**
     * assertTrue fails the test if await gives up before any entry starts with path; the second
     * stream then cannot come up empty, so get() is reached only with a match.
     */
    private static String post(String path) {
        assertTrue(Unity.await(() -> posts.stream().anyMatch(p -> p.startsWith(path))));
        return posts.stream().filter(p -> p.startsWith(path)).findFirst().get();
    }

    /**
     * The contains checks compare exact substrings, so the field order and separators of each
     * upload matter; uniqid must equal the device ID that KeyboardUsbLink reports.
     */
    @Test
    public void job47_logUploadsAndTheOperationCountFile() throws Exception {
        // the engine posts the app log after each song read, the user action after a scored play
        NativePluginSongList.getInstance().selectSong(0, 0, false, 0);
        String uniqid = KeyboardUsbLink.getInstance().getDeviceID();
        String appLog = post("/dlfprcheck/cdnplaylogup.php");
        assertTrue(appLog.contains("?modelname=Keyboard&appname=ChordanaPlay-v1.0 build-1&localeid=en_US&langid=en&countryid=US&uniqid=" + uniqid + "&"));
        assertTrue(appLog.endsWith("&json={\"song\":\"C Major Scale\",\"read\":1}"));
        // Posts directly rather than through the engine; the given index and comment must come
        // back as the index and comment fields, followed by the fixed labels and then the JSON.
        HTTPConnectionManager.HTTPrequestEMILogUp("{}", 1, 96, "2026-01-01");
        assertTrue(post("/dlfprcheck/emilog2db.php").contains(
                "&index=96&comment=2026-01-01&qclabel=QC0000000000000001&romversion=1.00&kibanlabel=KB00000000000000&appuid=" + uniqid + "&json={}"));
        // Starts at 0.95f with no keys played, so the user-action upload must report zero perfect,
        // good and miss hits and zero points.
        NativePluginSongPlayer.getInstance().setPlayPosition(0.95f);
        assertTrue(NativePluginSongPlayer.getInstance().playSong());
        assertTrue(post("/dlfprcheck/useraction2db.php").endsWith("&json={\"perfect\":0,\"good\":0,\"miss\":0,\"points\":0}"));

        HTTPConnectionManager counts = HTTPConnectionManager.getInstance();
        // The count file lives under the app's files directory; loadchkCntOperationFile must leave
        // it holding "0" at first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "CntOperation/cntoperation.txt");
        counts.loadchkCntOperationFile();
        assertEquals("0", Files.readString(file.toPath()).trim());
        // One A-B repeat button push counts as one operation; it is saved before
        // initCntOperationFile so that loadCntOperationFile has the count of 1 to read back.
        NativePluginPlayer.getInstance().notification_PushABRepeatButton(2);
        counts.saveCntOperationFile();
        counts.initCntOperationFile();
        assertEquals(1, counts.loadCntOperationFile());
        counts.saveCntOperationFile();
        assertEquals("1", Files.readString(file.toPath()).trim());
    }

    @Test
    public void job48_redrawAndKeyboardGuideCallbacks() throws Exception {
        // Note 60 with 1 must light a right-hand guide, while note 61 with 3 must produce no
        // message ending in " 61" at all.
        SongPlayerManager.jniUpdateKeyboardGuide(60, 1);
        SongPlayerManager.jniUpdateKeyboardGuide(61, 3);
        assertTrue(Unity.messages().contains("KeyboardView.setRightGuide 60"));
        assertFalse(Unity.messages().stream().anyMatch(m -> m.endsWith(" 61")));

        NativePluginSongList.getInstance().selectSong(2, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        NativePluginSongPlayer player = NativePluginSongPlayer.getInstance();
        // Sets an A-B range from 0 to 0.1f on the third song; playing it must send the A position
        // to the slider and reset the keyboard view.
        player.setAPosition(0);
        player.setBPosition(0.1f);
        player.setABRepeat();
        assertTrue(player.playSong());
        assertTrue(Unity.sent("Slider.SetStartAPosition"));
        assertTrue(Unity.sent("KeyboardView.setAllDefault"));
        player.setABRepeat();
        player.pauseSong();
    }

    @Test
    public void job49_keyboardUsbLinkDeviceId() {
        String id = KeyboardUsbLink.getInstance().getDeviceID();
        // The ID must have the 8-4-4-4-12 hex digit layout of a UUID, and a second call must
        // return the same string.
        assertTrue(id.matches("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}"));
        assertEquals(id, KeyboardUsbLink.getInstance().getDeviceID());
        // Neither thread start is checked; the test only requires that both calls return without
        // throwing.
        KeyboardUsbLink.startGetMXnumberThread();
        KeyboardUsbLink.startThreadMXnumberFromEMI();
    }
}
