/*
 * Tests the song player plugin on internal song 0: starting, pausing and ending play, the update
 * tasks that play starts, and positions in ticks, measures and fractions of the song. It also
 * covers A-B repeat, scoring of keys touched during play, sharing a screenshot and the step
 * lesson. Each test loads the song and initializes the player without clearing it, and tearDown
 * pauses play. Positions are fractions of the whole 8 s and 7680 ticks, so 0.5 is tick 3840, the
 * start of measure 2 counted from 0.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import jp.co.dradania.chordanaplay.lib.Manager.FingerGuideManager;
import jp.co.dradania.chordanaplay.lib.Manager.KeyboardManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;
import jp.co.dradania.chordanaplay.lib.Manager.ScoreCursorManager;
import jp.co.dradania.chordanaplay.lib.Manager.TrackMonitorManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginPlaySetting;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/**
 * The song player on the first internal song: 16 quarter notes at 120 BPM, four 4/4 measures of
 * 1920 ticks, 8 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class SongPlayerTest {
    private NativePluginSongPlayer player;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        NativePluginSongList.getInstance().selectSong(0, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        player = NativePluginSongPlayer.getInstance();
        // false keeps the loaded song; job8 shows that true clears it.
        player.songPlayerInitialize(false);
    }

    @After
    public void tearDown() {
        player.pauseSong();
    }

    @Test
    public void job4_playsPausesAndEndsWithTheScoringResult() {
        NativePluginPlaySetting.getInstance().setFingerGuide(true);
        assertTrue(player.playSong());
        // A second play while already playing answers false.
        assertFalse(player.playSong());
        assertTrue(Unity.await(player::isPlayThreadRun));
        // With the finger guide on, the keyboard view gets a right guide for key 60.
        assertTrue(Unity.sent("KeyboardView.setRightGuide 60"));
        assertTrue(player.pauseSong());
        assertFalse(player.getPlayerState());
        assertFalse(player.isPlayThreadRun());

        assertTrue(player.playSong());
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A transient loss of audio focus, delivered to the listener the player registered, stops
        // play and sends the Stop state.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Unity.sent("PlayButton.SetPlayState Stop"));
        assertFalse(player.getPlayerState());

        // From 0.95 (7.6 s), play runs past the end, stops the slider and leaves the position at
        // exactly 1.0.
        player.setPlayPosition(0.95f);
        assertTrue(player.playSong());
        assertTrue(Unity.sent("Slider.StopPlayer"));
        assertEquals(1.0f, player.getPlayPosition(), 0.0001f);
    }

    /** The number of playSong's four update tasks (piano roll, finger guide, track monitor, cursor) running. */
    private static long updateTasks() {
        // Counts threads with a stack frame in an anonymous class of one of the four managers,
        // matched by the Name$digits class name.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().matches(".*\\.(PianoRoll|FingerGuide|TrackMonitor|ScoreCursor)Manager\\$\\d+"))).count();
    }

    private static void stopUpdateTasks() {
        PianoRollManager.getInstance().stopThread();
        FingerGuideManager.getInstance().stopThread();
        TrackMonitorManager.getInstance().stopThread();
        ScoreCursorManager.getInstance().stopThread();
    }

    @Test
    public void job4_updateTasksEndWhenStoppedBeforeOrDuringPlay() {
        // Tasks left from an earlier test are awaited to end before counting starts.
        assertTrue(Unity.await(() -> updateTasks() == 0));
        PianoRollManager.getInstance().startThread();
        FingerGuideManager.getInstance().startThread();
        TrackMonitorManager.getInstance().startThread();
        ScoreCursorManager.getInstance().startThread();
        assertTrue(Unity.await(() -> updateTasks() == 4));
        stopUpdateTasks();
        assertTrue(Unity.await(() -> updateTasks() == 0));

        // Play starts all four tasks; stopping them ends each thread, while the player still
        // reports playing.
        assertTrue(player.playSong());
        assertTrue(Unity.await(() -> updateTasks() == 4));
        stopUpdateTasks();
        assertTrue(Unity.await(() -> updateTasks() == 0));
        assertTrue(player.getPlayerState());
    }

    @Test
    public void job5_positionsAndABRepeat() throws Exception {
        assertEquals(4, player.getTotalMeasure());
        assertEquals(8.0f, player.getTotalTime(), 0.01f);
        // Measure 2 starts at 2 x 1920 = 3840 ticks.
        assertEquals(3840, player.getTickByMeasure(2));
        player.setPlayPosition(0.5f);
        assertEquals(3840, player.getCurrentTick());
        assertEquals(2, player.getCurrentMeasure());

        // A is at 0.25 (2 s) and B at 0.375 (3 s); without the repeat, 1.5 s of play from 0.25
        // would reach 0.4375, so a position inside [0.25, 0.375) shows that play looped.
        player.setPlayPosition(0.25f);
        player.setAPosition(0.25f);
        player.setBPosition(0.375f);
        player.setABRepeat();
        assertTrue(player.playSong());
        Thread.sleep(1500);
        float position = player.getPlayPosition();
        assertTrue(position >= 0.25f && position < 0.375f);
        player.setABRepeat();
    }

    @Test
    public void job6_scoringCountsTheKeysPlayedInTime() {
        // Step lesson 0 scores touched keys at once, as job33 shows.
        NativePluginPlaySetting.getInstance().setStepLesson(0);
        // the last note, middle C, starts at 15/16 of the song
        player.setPlayPosition(0.9375f);
        assertTrue(player.playSong());
        // Key 60 at the last note is judged perfect and key 61 a miss; updating the totals after
        // play stops gives 50 points for one perfect in two.
        KeyboardManager.getInstance().touchDownKeyboard((byte) 60, (byte) 100);
        KeyboardManager.getInstance().touchUpKeyboard((byte) 60);
        KeyboardManager.getInstance().touchDownKeyboard((byte) 61, (byte) 100);
        assertTrue(Unity.sent("Slider.StopPlayer"));
        player.updateScoringPoints();
        assertEquals(1, player.getScoringPerfect());
        assertEquals(1, player.getScoringMiss());
        assertEquals(50.0f, player.getScoringPoints(), 0.01f);
    }

    @Test
    public void job7_sharesTheScoringScreenshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the bytes are compared, so the first four bytes of the PNG signature stand in for
        // an image.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
        try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(""), "score.png"))) {
            out.write(image);
        }
        player.shareScoring("score.png", "Share");

        // Sharing removes the file from the external files directory and offers its bytes through
        // the app's file provider, in a send intent wrapped in a chooser.
        assertFalse(new File(context.getExternalFilesDir(""), "score.png").exists());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(NativePluginSongPlayer.FILE_PROVIDER_AUTHORITIES, uri.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void job8_initializingClearsTheCurrentSong() {
        // Initializing with true clears the song, so play has nothing to start.
        player.songPlayerInitialize(true);
        assertFalse(player.playSong());
        player.songPlayerDestroy();
    }

    @Test
    public void job33_stepLessonHoldsBackKeysWhilePlaying() {
        NativePluginPlaySetting.getInstance().setStepLesson(1);
        // With step lesson on, touching key 60 during play scores nothing; once it is off, the
        // same touch counts one perfect.
        assertTrue(player.playSong());
        Unity.await(() -> player.getPlayerState());
        KeyboardManager.getInstance().touchDownKeyboard((byte) 60, (byte) 100);
        assertEquals(0, player.getScoringPerfect());
        NativePluginPlaySetting.getInstance().setStepLesson(0);
        KeyboardManager.getInstance().touchDownKeyboard((byte) 60, (byte) 100);
        assertEquals(1, player.getScoringPerfect());
    }
}
