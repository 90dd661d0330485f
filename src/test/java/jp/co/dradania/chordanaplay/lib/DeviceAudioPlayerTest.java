/*
 * Tests NativePluginPlayer against a file the Robolectric media shadows serve: setUp registers a
 * 4-second stereo track and a pass-through decoder, loads the file and clears the message log, and
 * each test then presses the plugin's controls and checks the messages sent to Unity and the times
 * reported. Private AudioPlayer fields are read by reflection through the player's adapter. Two
 * static latches let a test hold the decoder at the end of its input and release it later;
 * tearDown always opens the second one before leaving the player.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginPlayer;

/**
 * The device audio player on a 4-second file that the media shadows decode, one 4 KB buffer
 * every 5 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAudioPlayerTest {
    private static final String FILE = "/storage/emulated/0/Music/song.mp3";
    private NativePluginPlayer player;
    /** While set, the decoder holds the file's end until endReleased opens. */
    private static volatile CountDownLatch endReached;
    /**
     * Opened by the test or by tearDown; while null the decoder never waits.
     */
    private static volatile CountDownLatch endReleased;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // KEY_DURATION is in microseconds: 4,000,000 gives the 4.0 s total time asserted below.
        format.setLong(MediaFormat.KEY_DURATION, 4_000_000L);
        // 4096 × 400 bytes is 400 input buffers; at 5 ms each the decoder needs about 2 s to read
        // the whole file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(FILE), format, new byte[4096 * 400]);
        // Copies each input buffer to output unchanged after a 5 ms sleep; when the input has
        // nothing left and endReleased is set, it signals endReached and blocks until released.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            try {
                CountDownLatch release = endReleased;
                // The latch is read once into a local, so tearDown nulling the field cannot change
                // which latch this call awaits.
                if (!in.hasRemaining() && release != null) {
                    endReached.countDown();
                    release.await();
                }
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the decoder thread can see it stop.
                Thread.currentThread().interrupt();
            }
            out.put(in);
        }));
        player = NativePluginPlayer.getInstance();
        player.notification_AssetURL(FILE);
        assertTrue(Unity.sent("MainArea.DestroyLoadingDialog"));
        // Cleared so each test checks only the messages its own presses cause.
        Unity.clear();
    }

    @After
    public void tearDown() {
        // Opened first so a decoder blocked at the file's end can finish before the player is
        // left.
        if (endReleased != null) {
            endReleased.countDown();
            endReleased = null;
        }
        player.notification_OutOfPlayer();
    }

    @Test
    public void job17_loadsPlaysAndPauses() {
        assertEquals(4.0f, player.getPlayerTotalTime(), 0.001f);
        player.notification_PushPlayButton();
        assertTrue(Unity.sent("PlayButton.SetState true"));
        assertTrue(Unity.await(player::isPlaying));
        // The second press pauses and returns 0.
        assertEquals(0, player.notification_PushPlayButton());
        assertTrue(Unity.sent("PlayButton.SetState false"));
    }

    @Test
    public void job18_sliderDragSeeksAndResumes() throws Exception {
        player.notification_PushPlayButton();
        assertTrue(Unity.await(player::isPlaying));
        // Dragging with true pauses; 0.5 of 4 s puts the playing time at 2.0 s.
        player.notification_DragSlider(0.5f, true);
        assertFalse(player.isPlaying());
        assertEquals(0.5f, player.getSliderValue(), 0.001f);
        assertEquals(2.0f, player.getPlayingTime(), 0.001f);
        player.notification_DragEndSlider(0.5f);
        assertTrue(Unity.await(player::isPlaying));

        // paused once the whole file has been read, it plays on to the end with no file error
        endReached = new CountDownLatch(1);
        endReleased = new CountDownLatch(1);
        // 0.95 of 4 s is 3.8 s, so the decoder reaches the end of its input soon after the drag
        // ends; endReached is awaited up to 5 s.
        player.notification_DragSlider(0.95f, true);
        player.notification_DragEndSlider(0.95f);
        assertTrue(endReached.await(5, TimeUnit.SECONDS));
        // Pausing while the decoder is still held at the end.
        assertEquals(0, player.notification_PushPlayButton());
        endReleased.countDown();
        assertTrue(Unity.await(this::decoderPaused));
        player.notification_DragSlider(0.5f, true);
        Unity.clear();
        player.notification_PushPlayButton();
        // Only messages from this press are in the log; none may report an audio file error.
        assertTrue(Unity.sent("PlayButton.SetState false"));
        assertFalse(Unity.messages().stream().anyMatch(m -> m.startsWith("AlertManager.showAlertAudioFileError")));
    }

    /**
     * Read by reflection so Unity.await can poll it.
     */
    private boolean decoderPaused() {
        try {
            return (boolean) audioPlayerField(player, "mIsDecodeAndPlayThreadPaused");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Follows player.mPlayerAdapter, then its mAudioPlayer, then the named field; getDeclaredField
     * looks only at each object's own class, so a field declared in a superclass is not found.
     */
    private static Object audioPlayerField(NativePluginPlayer player, String name) throws Exception {
        Object holder = field(player, "mPlayerAdapter");
        return field(field(holder, "mAudioPlayer"), name);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void job19_pitchTempoAndCenterCancelReachThePlayer() throws Exception {
        player.notification_ChangePitchShift(4);
        assertEquals(100.0f, (float) audioPlayerField(player, "mTimeStretchPcShift"), 0.001f);
        player.notification_ChangeTimestretch(3);
        assertEquals(121.0f, (float) audioPlayerField(player, "mTimeStretchTmStrch"), 0.01f);
        player.notification_ChangeCenterCancel(0);
        assertEquals(-100.0f, (float) audioPlayerField(player, "mTimeStretchCntrCtr"), 0.001f);
        player.notification_ChangeCenterCancel(5);
        assertEquals(-100.0f, (float) audioPlayerField(player, "mTimeStretchCntrCtr"), 0.001f);
    }

    @Test
    public void job20_abRepeatSetsItsTimersAndStartsAgainFromA() {
        // 0.25 of 4 s is 1 s, the A timer reported; 0.5 gives 2 s for B.
        player.notification_DragEndSlider(0.25f);
        player.notification_PushABRepeatButton(0);
        assertTrue(Unity.sent("RepeatButton.SetATimer 1"));
        player.notification_DragEndSlider(0.5f);
        player.notification_PushABRepeatButton(1);
        assertTrue(Unity.sent("RepeatButton.SetBTimer 2"));

        // From 3.6 s with A and B set, play starts again from A, so the time reads 1.0 s.
        player.notification_DragEndSlider(0.9f);
        player.notification_PushPlayButton();
        assertEquals(1.0f, player.getPlayingTime(), 0.001f);
        player.notification_PushABRepeatButton(2);
    }

    @Test
    public void job21_focusLossPausesAndLeavingResets() {
        player.notification_PushPlayButton();
        assertTrue(Unity.await(player::isPlaying));
        // Focus loss is delivered straight to the player's focus listener.
        player.mListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        assertTrue(Unity.sent("PlayButton.SetState false"));

        // 0.5 of 4 s is 2.0 s; leaving the player then resets the time to 0.
        player.notification_DragEndSlider(0.5f);
        assertEquals(2.0f, player.getPlayingTime(), 0.001f);
        player.notification_OutOfPlayer();
        assertEquals(0.0f, player.getPlayingTime(), 0.0f);
        // nothing plays until a file is chosen again
        Unity.clear();
        // With no file loaded the press returns 0 and does not send SetState true.
        assertEquals(0, player.notification_PushPlayButton());
        assertFalse(Unity.messages().contains("PlayButton.SetState true"));
        // Loading the file again makes the play button work.
        player.notification_AssetURL(FILE);
        player.notification_PushPlayButton();
        assertTrue(Unity.sent("PlayButton.SetState true"));
        assertTrue(Unity.await(player::isPlaying));
    }
}
