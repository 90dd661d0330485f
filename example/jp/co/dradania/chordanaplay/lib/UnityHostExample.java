/*
 * Boots the app under Robolectric with audio-read permission granted and the activity set up, then
 * calls the song list, score image and song player singletons in the order a host script would,
 * printing what playSong and pauseSong return.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginScoreImage;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/**
 * Does Unity's part, and no more: starts ChordanaPlayActivity under MyApp as the device would,
 * then calls the plugin classes as Unity's scripts do. Unity's stand-in prints every message.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Granted on the shadow application before the activity starts, so permission checks made
        // during setup and by the plugin calls pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Robolectric.buildActivity(ChordanaPlayActivity.class).setup();

        NativePluginSongList songList = NativePluginSongList.getInstance();
        songList.songListInitialize();
        songList.selectSong(0, 0, false, 0);
        // Wall-clock waits like this give work on other threads time to run; they do not run tasks
        // queued on the main looper.
        Thread.sleep(500);

        NativePluginScoreImage.getInstance().scoreImageInitialize();
        NativePluginSongPlayer player = NativePluginSongPlayer.getInstance();
        player.songPlayerInitialize(false);
        System.out.println("playSong returned " + player.playSong());
        Thread.sleep(1000);
        System.out.println("pauseSong returned " + player.pauseSong());
        // Runs the tasks queued on the main looper, so messages posted there during playback are
        // handled before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
